/*
 * Exposes device info, device scanning, boost, restore, crosshair and touch controls to a WebView
 * page through methods annotated with @JavascriptInterface. The engines are built once, in
 * declaration order, and share one shell executor. Long-running calls hand a block to runAsync,
 * which runs it on the shell's worker. The block's JSONObject, or an ok=false error object, is
 * then delivered on the main thread to window.DTH.nativeResult with the caller's callback id. The
 * setters only persist preset fields, except that turning a feature off also stops or hides it at
 * once.
 */
package com.nornerex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import com.nornerex.app.v4.AutoReapplyManager
import com.nornerex.app.v4.BoostLaunchFlow
import com.nornerex.app.v4.CpuGpuMaxPerformanceEngine
import com.nornerex.app.v4.CrosshairOverlayService
import com.nornerex.app.v4.DpiOptimizer
import com.nornerex.app.v4.FpsPriorityEngine
import com.nornerex.app.v4.FullPowerAutoMaxEngine
import com.nornerex.app.v4.GameModeBooster
import com.nornerex.app.v4.LegacyBoostEngine
import com.nornerex.app.v4.PerGamePresetManager
import com.nornerex.app.v4.ResolutionOptimizer
import com.nornerex.app.v4.RestoreManager
import com.nornerex.app.v4.ShellCommandExecutor
import com.nornerex.app.v4.SmartApplyEngine
import com.nornerex.app.v4.SmartDeviceScanner
import com.nornerex.app.v4.TouchMaxEngine
import org.json.JSONArray
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID

class WebBridge(private val activity: MainActivity) {

    private val context = activity.applicationContext
    /**
     * Only the install id is kept here, under PREF_INSTALL_ID.
     */
    private val legacyPrefs = activity.getSharedPreferences("dth_boost_prefs", Context.MODE_PRIVATE)

    /**
     * Every engine uses this executor, and runAsync and postResult also rely on it for worker and
     * main-thread scheduling.
     */
    private val shell = ShellCommandExecutor(context)
    private val restore = RestoreManager(context, shell)
    private val scanner = SmartDeviceScanner(activity, shell)
    private val smartApply = SmartApplyEngine(context, shell, restore)
    private val fps = FpsPriorityEngine(activity, scanner, smartApply)
    private val touch = TouchMaxEngine(smartApply, shell)
    private val resolution = ResolutionOptimizer(scanner, shell, restore)
    private val dpi = DpiOptimizer(scanner, shell, restore)
    private val cpuGpu = CpuGpuMaxPerformanceEngine(shell, smartApply)
    private val gameMode = GameModeBooster(shell)
    private val legacy = LegacyBoostEngine(context, fps, touch, smartApply)
    /**
     * Kotlin runs these initializers top to bottom, so each engine must be declared after every
     * engine it is given; moving one above its dependencies would pass a null reference.
     */
    private val fullPower = FullPowerAutoMaxEngine(
        context, shell, scanner, restore, smartApply, fps, touch, resolution, dpi, cpuGpu, gameMode, legacy
    )
    private val presets = PerGamePresetManager(context)
    private val autoReapply = AutoReapplyManager(shell, fullPower, presets)
    private val flow = BoostLaunchFlow(context, shell, fullPower, presets, autoReapply)
    private val touchOptimizer = TouchSensitivityOptimizer(activity)

    @JavascriptInterface
    fun getDeviceName(): String {
        // trim drops the joining space when one part is empty, so a manufacturer "X" with an empty
        // model yields "X", not "X ".
        return "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    @JavascriptInterface
    fun getAndroidVersion(): String {
        return Build.VERSION.RELEASE ?: "Unknown"
    }

    @JavascriptInterface
    fun getInstallId(): String {
        // A stored id that is null, empty or whitespace counts as missing and is replaced.
        val existing = legacyPrefs.getString(PREF_INSTALL_ID, null)
        if (!existing.isNullOrBlank()) return existing
        val fresh = UUID.randomUUID().toString()
        // apply writes in the background, but later reads in this process already see the new
        // value, so repeated calls return the same id until the app data is cleared.
        legacyPrefs.edit().putString(PREF_INSTALL_ID, fresh).apply()
        return fresh
    }

    @JavascriptInterface
    fun getBindingId(): String {
        // ANDROID_ID can be null, and then the literal "unknown" is hashed in its place.
        val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        // The fields are joined with '|' before hashing, so a change in any of them (for example a
        // new install id after the data is cleared) gives a different id. The 32-byte digest
        // becomes a 44-character Base64 string.
        return sha256("${getInstallId()}|$androidId|${Build.MANUFACTURER}|${Build.MODEL}")
    }

    @JavascriptInterface
    fun getLicenseDeviceInfo(): String {
        // The result is built from the same getters the page can call one by one, so these values
        // match what those calls return.
        return JSONObject().apply {
            put("installId", getInstallId())
            put("bindingId", getBindingId())
            put("deviceName", getDeviceName())
            put("androidVersion", getAndroidVersion())
            put("manufacturer", Build.MANUFACTURER ?: "unknown")
            put("model", Build.MODEL ?: "unknown")
            put("sdk", Build.VERSION.SDK_INT)
        }.toString()
    }

    @JavascriptInterface
    fun getCachedDeviceScan(): String {
        return scanner.getCachedScan().toString()
    }

    @JavascriptInterface
    fun getLaunchableApps(): String {
        return scanner.queryLaunchableApps().toString()
    }

    @JavascriptInterface
    fun getPreset(packageName: String): String {
        // Whatever presets.get returns for the package is serialized, so the page sees the stored
        // modes and crosshair settings.
        return presets.toJson(presets.get(packageName)).toString()
    }

    @JavascriptInterface
    fun scanDevice(callbackId: String) {
        // The scan result reaches the page later through nativeResult, not as this method's return
        // value.
        runAsync(callbackId) {
            scanner.scan(true)
        }
    }

    @JavascriptInterface
    fun boostAndLaunch(packageName: String, callbackId: String) {
        runAsync(callbackId) {
            flow.boostAndLaunch(packageName)
        }
    }

    @JavascriptInterface
    fun applyFullPower(packageName: String, callbackId: String) {
        runAsync(callbackId) {
            // Reads the preset the setters below saved, so modes chosen earlier take effect here.
            val preset = presets.get(packageName)
            fullPower.apply(packageName, preset, true)
        }
    }

    @JavascriptInterface
    fun restoreAll(callbackId: String) {
        runAsync(callbackId) {
            // Auto reapply is stopped and the crosshair hidden before any settings are reset, so
            // neither stays active after the restore.
            autoReapply.stop()
            CrosshairOverlayService.hide(context)
            val restoreLogs = JSONArray()
            fps.clearAppWindow(restoreLogs)
            val backend = shell.resolvePrivilegedBackend(true, false)
            // Whether this app may write system settings is checked now and passed in, so the
            // restore runs against the current permission state.
            val json = restore.restoreAll(backend, Settings.System.canWrite(context))
            // If the restore result has no "logs" array, getJSONArray throws and runAsync returns
            // ok=false instead.
            json.getJSONArray("logs").put("app window reset queued")
            json
        }
    }

    @JavascriptInterface
    fun restoreDisplay(callbackId: String) {
        runAsync(callbackId) {
            val restoreLogs = JSONArray()
            fps.clearAppWindow(restoreLogs)
            val backend = shell.resolvePrivilegedBackend(true, false)
            // Unlike restoreAll, this leaves auto reapply and the crosshair running and resets
            // only the display.
            val json = restore.restoreDisplay(backend)
            json.getJSONArray("logs").put("app display reset queued")
            json
        }
    }

    @JavascriptInterface
    fun setResolutionMode(packageName: String, mode: String) {
        // Only stored here; the mode is used on the next boost or full-power apply.
        presets.saveResolutionMode(packageName, mode)
    }

    @JavascriptInterface
    fun setDpiMode(packageName: String, mode: String) {
        presets.saveDpiMode(packageName, mode)
    }

    @JavascriptInterface
    fun setAutoReapply(packageName: String, enabled: Boolean) {
        presets.saveAutoReapply(packageName, enabled)
        // Disabling stops the running manager at once; enabling only saves the flag.
        if (!enabled) {
            autoReapply.stop()
        }
    }

    @JavascriptInterface
    fun setCrosshairEnabled(packageName: String, enabled: Boolean) {
        presets.saveCrosshairEnabled(packageName, enabled)
        if (!enabled) {
            CrosshairOverlayService.hide(context)
        }
    }

    @JavascriptInterface
    fun setCrosshairConfig(packageName: String, size: Int, opacity: Float, x: Int, y: Int, centered: Boolean) {
        presets.saveCrosshairConfig(packageName, size, opacity, x, y, centered)
        // The preset is read again after saving, so the overlay is shown with the new size,
        // opacity and position.
        val preset = presets.get(packageName)
        // The overlay is refreshed only when the crosshair is enabled and overlay permission is
        // granted; otherwise only the saved config changes.
        if (preset.crosshairEnabled && Settings.canDrawOverlays(context)) {
            CrosshairOverlayService.show(context, preset)
        }
    }

    @JavascriptInterface
    fun showCrosshair(packageName: String) {
        // Neither the enabled flag nor overlay permission is checked here, unlike
        // setCrosshairConfig.
        CrosshairOverlayService.show(context, presets.get(packageName))
    }

    @JavascriptInterface
    fun hideCrosshair() {
        CrosshairOverlayService.hide(context)
    }

    @JavascriptInterface
    fun openWriteSettings() {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
            // NEW_TASK is needed because the intent is started from the application context, not
            // from an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun openOverlaySettings() {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            data = Uri.parse("package:${context.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun requestShizukuPermission() {
        shell.requestShizukuPermission()
    }

    @JavascriptInterface
    fun stopAutoReapply() {
        autoReapply.stop()
    }

    @JavascriptInterface
    fun applyTouchBoostProfile(mode: String) {
        touchOptimizer.applyTouchBoostProfile(mode)
    }

    @JavascriptInterface
    fun setUltraResponsiveEnabled(enabled: Boolean) {
        touchOptimizer.setUltraResponsiveEnabled(enabled)
    }

    @JavascriptInterface
    fun resetTouchProfile() {
        touchOptimizer.resetProfile()
    }

    @JavascriptInterface
    fun applyPointerSpeedIfAllowed(value: Int): String {
        val result = touchOptimizer.applyPointerSpeedIfAllowed(value)
        // The result object's four fields are copied into JSON so the page receives them
        // synchronously.
        return JSONObject().apply {
            put("ok", result.ok)
            put("value", result.value)
            put("method", result.method)
            put("message", result.message)
        }.toString()
    }

    @JavascriptInterface
    fun getTouchTelemetryJson(): String {
        return touchOptimizer.getTelemetryJson()
    }

    @JavascriptInterface
    fun initTouchEnhancer(): Boolean {
        // These enhancer calls go to TouchSensitivityEnhancer directly, not to touchOptimizer.
        return TouchSensitivityEnhancer.init(context)
    }

    @JavascriptInterface
    fun applyTouchEnhancer(mode: String): Int {
        return TouchSensitivityEnhancer.apply(mode, context)
    }

    @JavascriptInterface
    fun restoreTouchEnhancer(): Int {
        return TouchSensitivityEnhancer.restore(context)
    }

    @JavascriptInterface
    fun checkTouchCapabilities(): String {
        return JSONObject(TouchSensitivityEnhancer.checkCapabilities()).toString()
    }

    @JavascriptInterface
    fun getTouchDeviceInfo(): String {
        return JSONObject(TouchSensitivityEnhancer.getTouchDeviceInfo()).toString()
    }

    /**
     * Runs a fresh scan on each resume and sends it to the fixed callback id "native-resume",
     * which the page can listen for without issuing a request.
     */
    fun onHostResume() {
        shell.runOnWorker {
            val json = scanner.scan(true)
            postResult("native-resume", json)
        }
    }

    fun destroy() {
        // Auto reapply is stopped before the shell shuts down, so it does not issue further shell
        // work after the worker is gone.
        autoReapply.stop()
        shell.shutdown()
    }

    private fun runAsync(callbackId: String, block: () -> JSONObject) {
        shell.runOnWorker {
            // Catching Throwable, not just Exception, means even errors still produce a reply, so
            // the page's callback always gets a result.
            val result = try {
                block()
            } catch (fatal: Throwable) {
                JSONObject().apply {
                    put("ok", false)
                    put("message", fatal.message ?: "Unknown error")
                }
            }
            postResult(callbackId, result)
        }
    }

    private fun postLog(message: String) {
        shell.postMain {
            evaluate("window.DTH && window.DTH.nativeLog(${JSONObject.quote(message)});")
        }
    }

    internal fun postResult(callbackId: String, payload: JSONObject) {
        // quote makes the callback id a valid JS string literal, and the payload's JSON text is a
        // valid JS object literal. The window.DTH guard makes the script do nothing when the page
        // has not defined DTH.
        shell.postMain {
            evaluate("window.DTH && window.DTH.nativeResult(${JSONObject.quote(callbackId)}, $payload);")
        }
    }

    private fun evaluate(script: String) {
        // Any failure in evaluating the script, such as a missing WebView, is discarded and no
        // result is delivered.
        runCatching { activity.getAppWebView().evaluateJavascript(script, null) }
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    companion object {
        private const val PREF_INSTALL_ID = "install_id"
    }
}

/*
 * Collects a snapshot of device state into one JSONObject: root and Shizuku availability,
 * permissions, memory, battery temperature, thermal status, display size, density and refresh
 * rates, and launchable apps. scan picks a backend with priority ROOT, then SHIZUKU, then SHELL,
 * and passes it to the wm and settings queries, which parse shell output and fall back to
 * framework values when nothing matches. The finished snapshot and a few availability flags are
 * stored in SharedPreferences, which getCachedScan reads back so callers can show the last result
 * without scanning again.
 */
package com.nornerex.app.v4

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.roundToInt

class SmartDeviceScanner(
    private val activity: Activity,
    private val shell: ShellCommandExecutor
) {
    /**
     * The application context serves preferences, system services and the battery broadcast; the
     * activity itself is kept for display, resources and window metrics.
     */
    private val context: Context = activity.applicationContext
    private val prefs = context.getSharedPreferences("dth_v4_cache", Context.MODE_PRIVATE)

    fun getCachedScan(): JSONObject {
        val raw = prefs.getString("last_scan_json", null)
        // Stored JSON that fails to parse yields an empty object rather than the fallback below.
        if (!raw.isNullOrBlank()) return runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        return JSONObject()
            .put("profile", "Full Power Auto Max")
            .put("rootAvailable", prefs.getBoolean("root_available", false))
            .put("shizukuAvailable", prefs.getBoolean("shizuku_available", false))
            .put("writeSettingsAvailable", Settings.System.canWrite(context))
            .put("overlayAvailable", Settings.canDrawOverlays(context))
            .put("manufacturer", Build.MANUFACTURER ?: "unknown")
            .put("model", Build.MODEL ?: "unknown")
            .put("sdk", Build.VERSION.SDK_INT)
            .put("androidVersion", Build.VERSION.RELEASE ?: "unknown")
            .put("launchableApps", JSONArray())
            .put("lastScanTime", 0L)
    }

    /**
     * force is passed through to both root and Shizuku detection.
     */
    fun scan(force: Boolean = true): JSONObject {
        val root = shell.detectRoot(force)
        val shizuku = shell.detectShizuku(force)
        val backend = when {
            root -> BackendType.ROOT
            shizuku -> BackendType.SHIZUKU
            else -> BackendType.SHELL
        }
        val memoryInfo = ActivityManager.MemoryInfo()
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getMemoryInfo(memoryInfo)
        // Registering a null receiver returns the current sticky battery intent without
        // subscribing; if it is null the temperature stays 0.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Battery temperature is reported in tenths of a degree Celsius
        val temp = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0
        val wmSize = queryWmSize(backend)
        val wmDensity = queryWmDensity(backend)
        val refresh = queryRefreshSettings(backend)
        val apps = queryLaunchableApps()
        val maxRefresh = getMaxRefreshRate()
        val currentRefresh = getCurrentRefreshRate()
        val thermal = getThermalStatus()
        // 430 tenths is 43.0 °C, so a reading of 435 raises the warning even with thermal status
        // NONE; statuses SEVERE and worse raise it regardless of temperature.
        val thermalWarning = temp >= 430 || thermal.startsWith("SEVERE") || thermal.startsWith("CRITICAL") || thermal.startsWith("EMERGENCY") || thermal.startsWith("SHUTDOWN")
        val result = JSONObject()
            .put("profile", "Full Power Auto Max")
            .put("rootAvailable", root)
            .put("shizukuInstalled", shell.isShizukuInstalled())
            .put("shizukuAvailable", shizuku)
            .put("shizukuBinderAlive", prefs.getBoolean("shizuku_binder_alive", false))
            .put("writeSettingsAvailable", Settings.System.canWrite(context))
            .put("overlayAvailable", Settings.canDrawOverlays(context))
            .put("sdk", Build.VERSION.SDK_INT)
            .put("androidVersion", Build.VERSION.RELEASE ?: "unknown")
            .put("manufacturer", Build.MANUFACTURER ?: "unknown")
            .put("model", Build.MODEL ?: "unknown")
            .put("totalRamMb", memoryInfo.totalMem / (1024 * 1024))
            .put("availableRamMb", memoryInfo.availMem / (1024 * 1024))
            .put("lowMemory", memoryInfo.lowMemory)
            .put("batteryTempC", temp / 10.0)
            .put("thermalStatus", thermal)
            .put("thermalWarning", thermalWarning)
            .put("currentResolution", wmSize.optString("current", "unknown"))
            .put("physicalResolution", wmSize.optString("physical", "unknown"))
            .put("currentDensity", wmDensity.optString("current", "unknown"))
            .put("physicalDensity", wmDensity.optString("physical", "unknown"))
            .put("maxRefreshRate", maxRefresh)
            .put("currentRefreshRate", currentRefresh)
            .put("refreshSettings", refresh)
            .put("launchableApps", apps)
            .put("lastScanTime", System.currentTimeMillis())
        // The whole snapshot and the flags getCachedScan falls back on are written together; apply
        // saves asynchronously.
        prefs.edit()
            .putString("last_scan_json", result.toString())
            .putLong("last_scan_time", System.currentTimeMillis())
            .putBoolean("root_available", root)
            .putBoolean("shizuku_available", shizuku)
            .putBoolean("write_settings_available", Settings.System.canWrite(context))
            .putBoolean("overlay_available", Settings.canDrawOverlays(context))
            .apply()
        return result
    }

    /**
     * Lists launcher activities from other packages, sorted by lowercased label under Locale.ROOT
     * and capped at 180, so a package with several launcher activities appears once per activity.
     */
    fun queryLaunchableApps(): JSONArray {
        val intent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        val out = JSONArray()
        val resolved = context.packageManager.queryIntentActivities(intent, 0)
            .filter { it.activityInfo.packageName != context.packageName }
            .sortedBy { it.loadLabel(context.packageManager).toString().lowercase(Locale.ROOT) }
            .take(180)
        resolved.forEach { ri ->
            out.put(JSONObject()
                .put("label", ri.loadLabel(context.packageManager).toString())
                .put("packageName", ri.activityInfo.packageName))
        }
        return out
    }

    /**
     * Prefers the override size, then the physical size, then window bounds; output "Physical
     * size: 1080x2400" plus "Override size: 720x1600" gives current 720x1600 and physical
     * 1080x2400, and override stays empty when absent.
     */
    fun queryWmSize(backend: BackendType): JSONObject {
        val raw = if (backend == BackendType.ROOT || backend == BackendType.SHIZUKU || backend == BackendType.SHELL) shell.run("wm size", backend, 2500L).stdout else ""
        val physical = Regex("Physical size:\\s*(\\d+x\\d+)").find(raw)?.groupValues?.getOrNull(1)
        val override = Regex("Override size:\\s*(\\d+x\\d+)").find(raw)?.groupValues?.getOrNull(1)
        val fallback = getDisplaySizeString()
        return JSONObject()
            .put("physical", physical ?: fallback)
            .put("override", override ?: "")
            .put("current", override ?: physical ?: fallback)
            .put("raw", raw)
    }

    /**
     * Same precedence as queryWmSize, falling back to the configuration's densityDpi when the
     * output has no density lines.
     */
    fun queryWmDensity(backend: BackendType): JSONObject {
        val raw = if (backend == BackendType.ROOT || backend == BackendType.SHIZUKU || backend == BackendType.SHELL) shell.run("wm density", backend, 2500L).stdout else ""
        val physical = Regex("Physical density:\\s*(\\d+)").find(raw)?.groupValues?.getOrNull(1)
        val override = Regex("Override density:\\s*(\\d+)").find(raw)?.groupValues?.getOrNull(1)
        val fallback = activity.resources.configuration.densityDpi.toString()
        return JSONObject()
            .put("physical", physical ?: fallback)
            .put("override", override ?: "")
            .put("current", override ?: physical ?: fallback)
            .put("raw", raw)
    }

    fun queryRefreshSettings(backend: BackendType): JSONObject {
        val keys = listOf("peak_refresh_rate", "min_refresh_rate", "user_refresh_rate")
        val out = JSONObject()
        keys.forEach { key ->
            val value = if (backend == BackendType.ROOT || backend == BackendType.SHIZUKU || backend == BackendType.SHELL) {
                // Blank output is stored as "unknown"; non-blank output is stored as returned by
                // the shell.
                shell.run("settings get system $key", backend, 2000L).stdout.ifBlank { "unknown" }
            } else "unknown"
            out.put(key, value)
        }
        return out
    }

    fun getMaxRefreshRate(): Int {
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display
        } else {
            @Suppress("DEPRECATION") (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }
        // Picks the fastest supported mode; modes 60, 90 and 120 give 120, and with no modes the
        // current rate or 60 is used.
        val maxMode = display?.supportedModes?.maxOfOrNull { it.refreshRate }
        // Rounded to the nearest integer and floored at 60, so 59.94 becomes 60.
        return (maxMode ?: display?.refreshRate ?: 60f).roundToInt().coerceAtLeast(60)
    }

    fun getCurrentRefreshRate(): Int {
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display
        } else {
            @Suppress("DEPRECATION") (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        }
        // Reports the display's present rate with the same rounding and floor of 60.
        return (display?.refreshRate ?: 60f).roundToInt().coerceAtLeast(60)
    }

    /**
     * On R and later the bounds come from the current window metrics, while older versions use the
     * display's real size.
     */
    private fun getDisplaySizeString(): String {
        val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.currentWindowMetrics.bounds
            "${b.width()}x${b.height()}"
        } else {
            val point = Point()
            @Suppress("DEPRECATION") wm.defaultDisplay.getRealSize(point)
            "${point.x}x${point.y}"
        }
    }

    /**
     * The returned names feed the prefix checks for thermalWarning in scan; versions before Q
     * report "UNSUPPORTED" and unlisted values "UNKNOWN".
     */
    private fun getThermalStatus(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            when (pm.currentThermalStatus) {
                PowerManager.THERMAL_STATUS_NONE -> "NONE"
                PowerManager.THERMAL_STATUS_LIGHT -> "LIGHT"
                PowerManager.THERMAL_STATUS_MODERATE -> "MODERATE"
                PowerManager.THERMAL_STATUS_SEVERE -> "SEVERE"
                PowerManager.THERMAL_STATUS_CRITICAL -> "CRITICAL"
                PowerManager.THERMAL_STATUS_EMERGENCY -> "EMERGENCY"
                PowerManager.THERMAL_STATUS_SHUTDOWN -> "SHUTDOWN"
                else -> "UNKNOWN"
            }
        } else "UNSUPPORTED"
    }
}

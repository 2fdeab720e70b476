/*
 * Exercises the bridge's direct calls and background jobs: device name and ids, the device scan
 * and its cache, the launchable games, per-game presets with clamping, and the permission screens.
 * Direct getters are checked by their return values. Jobs such as scanDevice are checked by the
 * JSON delivered for their callback id after settle. Some tests edit the app's shared preferences
 * directly to reach the fallback paths.
 */
package com.nornerex.app

import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Base64
import com.nornerex.app.stubs.AppRun
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.MessageDigest

/** J2-J5 and J12: info, scan, apps, presets and permissions, through the bridge MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val game = "com.example.racer"

    @Test
    fun deviceInfoAndAStableBindingId() {
        val run = AppRun()
        val bridge = run.bridge
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", bridge.getDeviceName())
        assertEquals(Build.VERSION.RELEASE, bridge.getAndroidVersion())
        val installId = bridge.getInstallId()
        // Asking twice returns the same install id, so it is kept between calls.
        assertEquals(installId, bridge.getInstallId())
        // A missing Android ID enters the hash as unknown.
        val androidId = Settings.Secure.getString(run.application.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        // The expected binding id is Base64 of SHA-256 over install id, Android ID, manufacturer
        // and model, joined by |.
        val expected = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest("$installId|$androidId|${Build.MANUFACTURER}|${Build.MODEL}".toByteArray()),
            Base64.NO_WRAP,
        )
        val bindingId = bridge.getBindingId()
        assertEquals(expected, bindingId)
        // A 32-byte digest in padded Base64 is 44 characters: 11 groups of 3 bytes, each giving 4
        // characters.
        assertEquals(44, bindingId.length)
        val info = JSONObject(bridge.getLicenseDeviceInfo())
        assertEquals(installId, info.getString("installId"))
        assertEquals(bindingId, info.getString("bindingId"))
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk"))

        // A blank stored install id counts as missing: a new one comes, and with it a new binding id.
        run.application.getSharedPreferences("dth_boost_prefs", 0).edit().putString("install_id", " ").commit()
        assertNotEquals(installId, bridge.getInstallId())
        assertNotEquals(bindingId, bridge.getBindingId())
    }

    @Test
    fun scanReadsTheDeviceThroughThePlainShellWithoutRootAndIsCached() {
        // Only rooted is removed, so the scan must still read the display through the unprivileged
        // shell.
        val run = AppRun(prepare = { File(it, "rooted").delete() })
        run.bridge.scanDevice("s1")
        run.settle()
        val scan = run.result("s1")
        assertFalse(scan.getBoolean("rootAvailable"))
        assertFalse(scan.getBoolean("shizukuAvailable"))
        // The binder answers, but no Shizuku permission has been granted yet, so Shizuku counts as
        // unavailable.
        assertTrue(scan.getBoolean("shizukuBinderAlive"))
        assertEquals("1440x3200", scan.getString("currentResolution"))
        assertEquals("560", scan.getString("currentDensity"))
        assertEquals(120, scan.getInt("maxRefreshRate"))
        // The seeded peak rate, 60.0, is below the 120 Hz maximum.
        assertEquals("60.0", scan.getJSONObject("refreshSettings").getString("peak_refresh_rate"))
        assertEquals(2, scan.getJSONArray("launchableApps").length())
        // The scan job stores its JSON, and getCachedDeviceScan returns exactly that text.
        assertEquals(scan.toString(), run.bridge.getCachedDeviceScan())

        // With no stored scan the cached one is built from the saved flags and marked never scanned.
        run.application.getSharedPreferences("dth_v4_cache", 0).edit().remove("last_scan_json").commit()
        val cached = JSONObject(run.bridge.getCachedDeviceScan())
        // A lastScanTime of 0 marks a cache built only from saved flags.
        assertEquals(0L, cached.getLong("lastScanTime"))
        assertFalse(cached.getBoolean("rootAvailable"))
    }

    @Test
    fun launchableAppsAreTheInstalledGamesByLabel() {
        val apps = JSONArray(AppRun().bridge.getLaunchableApps())
        // The list is ordered by label, not by package name.
        assertEquals(listOf("Arena", "Racer"), (0 until apps.length()).map { apps.getJSONObject(it).getString("label") })
        assertEquals("com.example.arena", apps.getJSONObject(0).getString("packageName"))
    }

    @Test
    fun presetsAreSavedPerGameClampedAndReadBack() {
        val bridge = AppRun().bridge
        val defaults = JSONObject(bridge.getPreset(game))
        assertEquals("recommended", defaults.getString("resolutionMode"))
        assertEquals(72, defaults.getInt("crosshairSize"))
        assertFalse(defaults.getBoolean("autoReapply"))

        // Mode names are matched regardless of case.
        bridge.setResolutionMode(game, "EXTREME")
        // An unknown name such as turbo leaves the mode at recommended.
        bridge.setDpiMode(game, "turbo")
        bridge.setAutoReapply(game, true)
        bridge.setCrosshairEnabled(game, true)
        // Crosshair values are clamped: size 1000 becomes 320 and opacity 0.01 becomes 0.1, while
        // x -5 is kept.
        bridge.setCrosshairConfig(game, 1000, 0.01f, -5, 30, false)
        val preset = JSONObject(bridge.getPreset(game))
        assertEquals("extreme", preset.getString("resolutionMode"))
        assertEquals("recommended", preset.getString("dpiMode"))
        assertTrue(preset.getBoolean("autoReapply"))
        assertTrue(preset.getBoolean("crosshairEnabled"))
        assertEquals(320, preset.getInt("crosshairSize"))
        assertEquals(0.1, preset.getDouble("crosshairOpacity"), 0.001)
        assertEquals(-5, preset.getInt("crosshairX"))
        assertFalse(preset.getBoolean("crosshairCentered"))
        // Presets are stored per package, so another game still has the defaults.
        assertEquals("recommended", JSONObject(bridge.getPreset("com.example.arena")).getString("resolutionMode"))
    }

    @Test
    fun permissionScreensOpenAndShizukuPermissionIsAsked() {
        val run = AppRun()
        run.bridge.openWriteSettings()
        run.bridge.openOverlaySettings()
        run.settle()
        // Both screens open on the app's own package URI.
        val (write, overlay) = run.startedActivities
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.action)
        assertEquals("package:com.nornerex.app", write.dataString)
        assertTrue(write.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:com.nornerex.app", overlay.dataString)

        // native-resume is the result sent when the host resumes. Here it comes before the Shizuku
        // request.
        assertFalse(run.result("native-resume").getBoolean("shizukuAvailable"))
        run.bridge.requestShizukuPermission()
        run.bridge.scanDevice("s1")
        run.settle()
        // After the request, the next scan reports Shizuku as available.
        assertTrue(run.result("s1").getBoolean("shizukuAvailable"))
    }
}

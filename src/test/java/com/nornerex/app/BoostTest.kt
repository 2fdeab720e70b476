/*
 * Drives Full Power, Boost and Launch, and auto-reapply through the page's bridge under
 * Robolectric, then checks the effects in the run's device folder, settings and window. Each test
 * builds an AppRun and calls a bridge method with a callback id. It waits with settle, then reads
 * back the JSON delivered for that id. The prepare hook reshapes the device folder before the run,
 * either removing root or Shizuku or laying the tree out with symlinks. Auto-reapply is observed
 * only through its named worker thread.
 */
package com.nornerex.app

import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import com.nornerex.app.stubs.AppRun
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** J6-J8: Full Power, boost and launch, auto-reapply. */
@RunWith(RobolectricTestRunner::class)
class BoostTest {
    /**
     * This package is also a path under cmd/game in the device folder.
     */
    private val game = "com.example.racer"

    @Test
    fun fullPowerThroughRootBoostsTheWholeDevice() {
        val run = AppRun()
        // f1 is the callback id. result picks the last script that passed this id to nativeResult.
        run.bridge.applyFullPower(game, "f1")
        run.settle()
        val result = run.result("f1")
        assertTrue(result.getBoolean("ok"))
        assertEquals("ROOT", result.getString("backend"))
        assertEquals(game, result.getString("packageName"))
        assertEquals("Full Power Auto Max", result.getString("profile"))
        assertEquals("1080x2400", run.read("wm/size.override"))
        // The seeded panel is 1440x3200 at density 560, as the scan test reads. Density follows
        // the short side: 560 × 1080 / 1440 = 420.
        assertEquals("420", run.read("wm/density.override"))
        listOf("peak_refresh_rate", "min_refresh_rate", "user_refresh_rate").forEach {
            // The max rate is written as a float string, so 120 becomes 120.0 under all three
            // keys.
            assertEquals("120.0", run.read("settings/system/$it"))
        }
        assertEquals("7", run.read("settings/system/pointer_speed"))
        assertEquals("150", run.read("settings/secure/long_press_timeout"))
        assertEquals("1", run.read("sys/class/input/input3/device/glove_mode"))
        assertEquals("performance", run.read("sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"))
        assertEquals("1804800", run.read("sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"))
        assertEquals("587000000", run.read("sys/class/kgsl/kgsl-3d0/devfreq/min_freq"))
        assertEquals("performance", run.read("sys/class/kgsl/kgsl-3d0/devfreq/governor"))
        assertEquals("performance", run.read("cmd/game/$game"))
        assertEquals("true", run.read("cmd/power/fixed_performance_mode"))
        assertEquals("0", run.read("settings/global/animator_duration_scale"))
        // The rescan after the wm change is what the page reads back.
        assertEquals("1080x2400", JSONObject(run.bridge.getCachedDeviceScan()).getString("currentResolution"))
        // The app's own window: screen kept on, full brightness, the 120 Hz mode.
        val window = run.controller.get().window.attributes
        assertTrue(window.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(1f, window.screenBrightness)
        // This is the mode id whose rate rounds to the 120 Hz maximum on this run's display.
        assertEquals(2, window.preferredDisplayModeId)
    }

    @Test
    fun fullPowerPinsTheCpuPoliciesOfNewerKernels() {
        // Same apply, but cpuN/cpufreq are symlinks into cpufreq/policyN. The values must land in
        // the policy folders the links point to.
        val run = AppRun(prepare = ::linkLikeANewerKernel)
        run.bridge.applyFullPower(game, "f1")
        run.settle()
        assertEquals("performance", run.read("sys/devices/system/cpu/cpufreq/policy0/scaling_governor"))
        assertEquals("2419200", run.read("sys/devices/system/cpu/cpufreq/policy4/scaling_min_freq"))
    }

    @Test
    fun fullPowerWithoutRootOrShizukuUsesTheLegacyPath() {
        // Deleting rooted and creating no-shizuku in the device folder leaves no privileged
        // backend, so the legacy branch runs.
        val run = AppRun(prepare = { File(it, "rooted").delete(); File(it, "no-shizuku").createNewFile() })
        val resolver = run.application.contentResolver
        run.bridge.applyFullPower(game, "f1")
        run.settle()
        val appOnly = run.result("f1")
        assertEquals("APP", appOnly.getString("backend"))
        assertTrue(appOnly.logs().contains("app-only boost active"))
        // Without WRITE_SETTINGS the legacy path writes no system setting.
        assertEquals(null, Settings.System.getString(resolver, "pointer_speed"))

        run.grant("write-settings")
        // Forced writes go through even when the value already matches.
        Settings.Global.putString(resolver, "window_animation_scale", "0")
        run.bridge.applyFullPower(game, "f2")
        run.settle()
        val logs = run.result("f2").logs()
        // Passing logs as the message prints every log line if the check fails.
        assertTrue(logs, logs.contains("applied global.window_animation_scale=0"))
        assertTrue(logs.contains("legacy system boost active"))
        assertEquals("7", Settings.System.getString(resolver, "pointer_speed"))
        assertEquals("1800000", Settings.System.getString(resolver, "screen_off_timeout"))
        assertEquals("0", Settings.Global.getString(resolver, "animator_duration_scale"))
        // Nothing privileged ran on the device.
        assertEquals("0", run.read("settings/system/pointer_speed"))
        // No wm override file appears, so no shell command changed the device.
        assertFalse(run.exists("wm/size.override"))
    }

    @Test
    fun boostAndLaunchShowsTheCrosshairStartsReapplyAndLaunchesTheGame() {
        val run = AppRun()
        // The overlay grant has to come first, or the crosshair service would end at its
        // permission check.
        run.grant("overlay")
        run.bridge.setCrosshairEnabled(game, true)
        // This only saves the flag. The worker starts later, from boostAndLaunch.
        run.bridge.setAutoReapply(game, true)
        run.bridge.boostAndLaunch(game, "b1")
        run.settle()
        val result = run.result("b1")
        assertTrue(result.getBoolean("launchOk"))
        val logs = result.logs()
        assertTrue(logs.contains("crosshair requested"))
        assertTrue(logs.contains("auto reapply started"))
        assertEquals("1080x2400", run.read("wm/size.override"))
        val launch = run.startedActivities.last()
        assertEquals(game, launch.component!!.packageName)
        // The launch intent names the game's package and opens it in a new task.
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(run.services.containsKey("com.nornerex.app.v4.CrosshairOverlayService"))

        // A package that is not installed still gets a result for b2, with launchOk false and a
        // failure line.
        run.bridge.boostAndLaunch("com.example.missing", "b2")
        run.settle()
        assertFalse(run.result("b2").getBoolean("launchOk"))
        assertTrue(run.result("b2").logs().contains("launch failed for com.example.missing"))
        run.close()
    }

    @Test
    fun autoReapplyRunsOnlyFromBoostUntilStopped() {
        val run = AppRun()
        run.bridge.setAutoReapply(game, true)
        // Saving the flag alone starts no worker.
        assertFalse(reapplying())
        run.bridge.boostAndLaunch(game, "b1")
        run.settle()
        assertTrue(reapplying())
        run.bridge.stopAutoReapply()
        // Both stopAutoReapply and turning the flag off end the worker.
        assertTrue(stopsReapplying())

        run.bridge.boostAndLaunch(game, "b2")
        run.settle()
        assertTrue(reapplying())
        run.bridge.setAutoReapply(game, false)
        assertTrue(stopsReapplying())
        run.close()
    }

    /**
     * Matches by thread name, so any live thread with that name in the JVM counts.
     */
    private fun reapplying() = Thread.getAllStackTraces().keys.any { it.name == "DTH-V4-AutoReapply" && it.isAlive }

    private fun stopsReapplying(): Boolean {
        // Polls up to 100 times, 20 ms apart, giving the thread about two seconds to end.
        repeat(100) { if (!reapplying()) return true; Thread.sleep(20) }
        return false
    }
}

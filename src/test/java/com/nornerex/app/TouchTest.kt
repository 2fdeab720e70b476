/*
 * Drives the touch features through the bridge on the copied device and reads the results back
 * from its files and from the telemetry JSON. Touch boost profiles run through Shizuku once it is
 * granted, fall back to root while permission is pending, and report none when neither is
 * available. They also count how many settings, touch nodes and governors they wrote, and reset
 * puts the seed values back. The enhancer needs Shizuku: it reports capabilities and device info,
 * applies a named profile and restores what it changed. The rooted and no-shizuku markers in the
 * device folder decide which backends a run has.
 */
package com.nornerex.app

import com.nornerex.app.stubs.AppRun
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TouchTest {
    /**
     * Relative to the device folder, as run.read expects.
     */
    private val node = "sys/class/input/input3/device"

    @Test
    fun touchProfileUltimateAndPointerSpeedChangeTheDeviceAndResetPutsItBack() {
        val run = AppRun()
        // The server grants at once, so the profile applied next already runs through Shizuku.
        run.bridge.requestShizukuPermission()
        run.bridge.applyTouchBoostProfile("touch")
        var telemetry = JSONObject(run.bridge.getTouchTelemetryJson())
        assertEquals("shizuku", telemetry.getString("backend"))
        // The profile writes three settings, three touch nodes and two CPU governors; the reads
        // below check one of each kind.
        assertEquals(3, telemetry.getInt("settingWrites"))
        assertEquals(3, telemetry.getInt("touchWrites"))
        assertEquals(2, telemetry.getInt("governorWrites"))
        assertEquals("6", run.read("settings/system/pointer_speed"))
        assertEquals("480", run.read("$node/report_rate"))
        assertEquals("255", run.read("$node/sensitivity"))
        assertEquals("1", run.read("$node/glove_mode"))
        assertEquals("performance", run.read("sys/devices/system/cpu/cpu4/cpufreq/scaling_governor"))

        run.bridge.setUltraResponsiveEnabled(true)
        telemetry = JSONObject(run.bridge.getTouchTelemetryJson())
        assertEquals("ultimate", telemetry.getString("currentMode"))
        assertTrue(telemetry.getBoolean("ultraResponsiveEnabled"))
        // Ultimate raises pointer speed from the touch profile's 6 to 7.
        assertEquals("7", run.read("settings/system/pointer_speed"))

        // Without WRITE_SETTINGS the pointer speed goes through the booster, clamped to 7.
        val speed = JSONObject(run.bridge.applyPointerSpeedIfAllowed(12))
        assertTrue(speed.getBoolean("ok"))
        assertEquals(7, speed.getInt("value"))
        assertEquals("shizuku", speed.getString("method"))

        // Reset writes back the seed values: pointer speed 0, long press 400, report rate 100,
        // glove off and schedutil.
        run.bridge.resetTouchProfile()
        assertEquals("off", JSONObject(run.bridge.getTouchTelemetryJson()).getString("currentMode"))
        assertEquals("0", run.read("settings/system/pointer_speed"))
        assertEquals("400", run.read("settings/secure/long_press_timeout"))
        assertEquals("100", run.read("$node/report_rate"))
        assertEquals("0", run.read("$node/glove_mode"))
        assertEquals("schedutil", run.read("sys/devices/system/cpu/cpu4/cpufreq/scaling_governor"))
    }

    @Test
    fun touchProfileFollowsTheSymlinksOfNewerKernels() {
        // The write counts must match the flat layout's, and the governor is read back through the
        // policy4 path.
        val run = AppRun(prepare = ::linkLikeANewerKernel)
        run.bridge.applyTouchBoostProfile("game")
        val telemetry = JSONObject(run.bridge.getTouchTelemetryJson())
        assertEquals(3, telemetry.getInt("touchWrites"))
        assertEquals(2, telemetry.getInt("governorWrites"))
        assertEquals("480", run.read("$node/report_rate"))
        assertEquals("performance", run.read("sys/devices/system/cpu/cpufreq/policy4/scaling_governor"))
    }

    @Test
    fun touchProfileFallsBackToRootWhileShizukuAsksAndFailsWithNeither() {
        val rooted = AppRun()
        rooted.bridge.applyTouchBoostProfile("game")
        // The first call asks Shizuku for permission and goes on as root meanwhile.
        assertEquals("root", JSONObject(rooted.bridge.getTouchTelemetryJson()).getString("backend"))
        assertEquals("7", rooted.read("settings/system/pointer_speed"))

        // With the rooted marker deleted and no Shizuku binder, no backend is left.
        val bare = AppRun(prepare = { File(it, "rooted").delete(); File(it, "no-shizuku").createNewFile() })
        bare.bridge.setUltraResponsiveEnabled(true)
        val telemetry = JSONObject(bare.bridge.getTouchTelemetryJson())
        assertEquals("none", telemetry.getString("backend"))
        // Ultra responsive stays off when nothing can apply it, and the pointer speed is neither
        // written nor reported ok.
        assertFalse(telemetry.getBoolean("ultraResponsiveEnabled"))
        assertFalse(JSONObject(bare.bridge.applyPointerSpeedIfAllowed(3)).getBoolean("ok"))
        assertEquals("0", bare.read("settings/system/pointer_speed"))
    }

    @Test
    fun enhancerTunesTheTouchInputThroughShizukuAndRestoresIt() {
        val run = AppRun()
        run.bridge.requestShizukuPermission()
        assertTrue(run.bridge.initTouchEnhancer())
        val caps = JSONObject(run.bridge.checkTouchCapabilities())
        // Every capability must be true here, and false in the test without Shizuku.
        caps.keys().forEach { assertTrue(it, caps.getBoolean(it)) }
        val info = JSONObject(run.bridge.getTouchDeviceInfo())
        assertEquals("[3]", info.getString("touch_inputs"))
        assertEquals("sec_touchscreen", info.getString("input3.name"))
        assertEquals("true", info.getString("multi_touch"))

        // The game profile changes 6 values, including the five read back here, and restore later
        // reports the same count.
        assertEquals(6, run.bridge.applyTouchEnhancer("game"))
        assertEquals("240", run.read("$node/sampling_rate"))
        assertEquals("8", run.read("$node/touch_slop"))
        assertEquals("0", run.read("$node/filter_level"))
        assertEquals("10", run.read("$node/max_slots"))
        assertEquals("1", run.read("settings/system/pointer_speed"))
        // An unknown profile name changes nothing and returns 0.
        assertEquals(0, run.bridge.applyTouchEnhancer("turbo"))

        assertEquals(6, run.bridge.restoreTouchEnhancer())
        assertEquals("200", run.read("$node/sampling_rate"))
        assertEquals("16", run.read("$node/touch_slop"))
        assertEquals("2", run.read("$node/filter_level"))
        assertEquals("5", run.read("$node/max_slots"))
        assertEquals("0", run.read("settings/system/pointer_speed"))
    }

    @Test
    fun enhancerDoesNothingWithoutShizuku() {
        // The rooted marker stays, so root exists, yet the enhancer still reports not ready: it
        // depends on Shizuku alone.
        val run = AppRun(prepare = { File(it, "no-shizuku").createNewFile() })
        assertFalse(run.bridge.initTouchEnhancer())
        assertEquals(0, run.bridge.applyTouchEnhancer("game"))
        val caps = JSONObject(run.bridge.checkTouchCapabilities())
        caps.keys().forEach { assertFalse(it, caps.getBoolean(it)) }
        assertEquals("not_ready_or_permission_denied", JSONObject(run.bridge.getTouchDeviceInfo()).getString("shizuku"))
        assertEquals("200", run.read("$node/sampling_rate"))
    }
}

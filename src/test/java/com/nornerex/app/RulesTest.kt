/*
 * Checks the v4 engines one rule at a time on a fresh copy of the device folder that AppRun
 * builds, reading results back with run.read through paths relative to that folder. Each test
 * builds its engines through Parts, so the shell, the restore manager holding the backups and the
 * engines that write all share one activity. Restore calls can then undo what the earlier writes
 * changed. Logs land in a JSONArray whose order the assertions check. The last test drives the
 * whole app through the bridge and settle instead.
 */
package com.nornerex.app

import com.nornerex.app.stubs.AppRun
import com.nornerex.app.v4.BackendType
import com.nornerex.app.v4.DpiOptimizer
import com.nornerex.app.v4.OptimizerMode
import com.nornerex.app.v4.PerGamePresetManager
import com.nornerex.app.v4.ResolutionOptimizer
import com.nornerex.app.v4.RestoreManager
import com.nornerex.app.v4.ShellCommandExecutor
import com.nornerex.app.v4.SmartApplyEngine
import com.nornerex.app.v4.SmartDeviceScanner
import com.nornerex.app.v4.TouchMaxEngine
import com.nornerex.app.v4.TouchSamplingScanner
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules the jobs rest on, each checked on the device stand-in. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val root = BackendType.ROOT
    /**
     * Kept without a leading slash so run.read and run.exists, which look inside the device
     * folder, take it as is; the shell and the engines get "/$touchNode" instead.
     */
    private val touchNode = "sys/class/input/input3/device"

    /**
     * Every engine here gets the same shell and restore manager, so a backup recorded while
     * SmartApplyEngine or DpiOptimizer writes is the one restoreAll and restoreDisplay later read.
     */
    private class Parts(val run: AppRun) {
        val activity = run.controller.get()
        val shell = ShellCommandExecutor(activity)
        val restore = RestoreManager(activity, shell)
        val scanner = SmartDeviceScanner(activity, shell)
        val smart = SmartApplyEngine(activity, shell, restore)
    }

    @Test
    fun resolutionAndDensityTargetsFollowTheShortSide() {
        // The prepared density override of 500 is what the restore at the end of this test must
        // bring back.
        val parts = Parts(AppRun(prepare = { File(it, "wm/density.override").writeText("500") }))
        val resolution = ResolutionOptimizer(parts.scanner, parts.shell, parts.restore)
        // Both sides scale by one factor set from the short side: 1440 to 1080 is ×0.75, so 3200
        // becomes 2400; 1080 to 900 takes 2400 to 2000; a 720 short side is kept.
        assertEquals(1080 to 2400, resolution.recommendedFor(1440, 3200))
        assertEquals(900 to 2000, resolution.recommendedFor(1080, 2400))
        assertEquals(720 to 1600, resolution.recommendedFor(720, 1600))
        // With the short side second, the pair keeps its order: landscape 3200x1440 gives
        // 2400x1080.
        assertEquals(2400 to 1080, resolution.recommendedFor(3200, 1440))
        // Extreme halves the QHD short side to 720 but raises a 480 panel to 540; its long side
        // 854 × 540/480 = 960.75 is expected as 961.
        assertEquals(720 to 1600, resolution.extremeFor(1440, 3200))
        assertEquals(540 to 961, resolution.extremeFor(480, 854))

        val dpi = DpiOptimizer(parts.scanner, parts.shell, parts.restore)
        val logs = JSONArray()
        // OFF and a null backend both return null without writing, and each still logs its own
        // line.
        assertNull(dpi.apply(OptimizerMode.OFF, root, logs))
        assertNull(dpi.apply(OptimizerMode.EXTREME, null, logs))
        // 280 is half and 420 three quarters of the 560 physical density that StartTest's scan
        // reports for the same seed.
        assertEquals("280", dpi.apply(OptimizerMode.EXTREME, root, logs))
        assertEquals("280", parts.run.read("wm/density.override"))
        // Asking again for the value already set returns it but logs a skip instead of a write.
        assertEquals("280", dpi.apply(OptimizerMode.EXTREME, root, logs))
        assertEquals("420", dpi.apply(OptimizerMode.RECOMMENDED, root, logs))
        assertEquals(
            listOf("dpi optimizer off", "dpi optimizer skipped: root/Shizuku required", "applied wm density 280",
                "skip wm density already optimal 280", "applied wm density 420"),
            (0 until logs.length()).map { logs.getString(it) },
        )
        // The first backup wins: the override from before any change comes back.
        parts.restore.restoreDisplay(root)
        assertEquals("500", parts.run.read("wm/density.override"))
    }

    @Test
    fun presetsClampSanitiseAndDefault() {
        val run = AppRun()
        val presets = PerGamePresetManager(run.activity())
        // The delay goes straight into the preferences under the package name plus _delay, so only
        // the clamp on read brings 5000 down to 800.
        run.application.getSharedPreferences("dth_v4_presets", 0).edit().putLong("com.example.racer_delay", 5000L).commit()
        assertEquals(800L, presets.get("com.example.racer").preBoostDelayMs)
        // A space in the package name becomes an underscore, so the mode saved for "a b" is read
        // back under "a_b".
        presets.saveResolutionMode("a b", "off")
        assertEquals(OptimizerMode.OFF, presets.get("a_b").resolutionMode)
        // Empty and blank names both map to the default preset, which is why get(" ") sees the
        // extreme mode; toJson writes the mode in lower case.
        presets.saveDpiMode("", "extreme")
        assertEquals(OptimizerMode.EXTREME, presets.get("default").dpiMode)
        assertEquals("extreme", presets.toJson(presets.get(" ")).getString("dpiMode"))
    }

    @Test
    fun restoreKeepsTheFirstValueAndDeletesWhatWasMissing() {
        val parts = Parts(AppRun())
        val restore = parts.restore
        // Only the first backup of a key is kept, so restoreAll brings back 0 and not 7.
        restore.backupSetting("system", "pointer_speed", "0")
        restore.backupSetting("system", "pointer_speed", "7")
        // A null backup marks a setting that did not exist, and restoring deletes it rather than
        // writing a value.
        restore.backupSetting("global", "new_key", null)
        restore.backupFile("/$touchNode/glove_mode", "0")
        restore.backupFile("/$touchNode/glove_mode", "1")
        // For a node, a null backup means no write on restore, so the 99 written below stays.
        restore.backupFile("/$touchNode/sensitivity", null)
        parts.shell.run(
            "settings put system pointer_speed 5; settings put global new_key x; printf 1 > /$touchNode/glove_mode; printf 99 > /$touchNode/sensitivity",
            root,
        )
        assertEquals(0, restore.restoreAll(root, false).getJSONArray("errors").length())
        assertEquals("0", parts.run.read("settings/system/pointer_speed"))
        assertFalse(parts.run.exists("settings/global/new_key"))
        assertEquals("0", parts.run.read("$touchNode/glove_mode"))
        assertEquals("99", parts.run.read("$touchNode/sensitivity"))
    }

    @Test
    fun smartApplySkipsForcesAndTriesNodeCandidates() {
        val parts = Parts(AppRun())
        val smart = parts.smart
        val logs = JSONArray()
        // pointer_speed already reads 0 on the seed, so the write is skipped and false returned;
        // force writes it anyway.
        assertFalse(smart.applySetting(root, "system", "pointer_speed", "0", logs))
        assertTrue(smart.applySetting(root, "system", "pointer_speed", "0", logs, force = true))
        assertFalse(smart.applySetting(null, "system", "screen_off_timeout", "1", logs))
        assertFalse(smart.writeFileCandidates(root, "/sys/nope", listOf("1"), logs))
        // A node holding any of the candidates is left alone.
        assertFalse(smart.writeFileCandidates(root, "/$touchNode/sensitivity", listOf("255", "50"), logs))
        // With no candidate present, the first one, 255, is written; the earlier 50 is backed up,
        // so restoreAll returns the node to 50.
        assertTrue(smart.writeFileCandidates(root, "/$touchNode/sensitivity", listOf("255", "128"), logs))
        assertEquals("255", parts.run.read("$touchNode/sensitivity"))
        assertEquals(
            listOf("skip system.pointer_speed already 0", "applied system.pointer_speed=0", "failed system.screen_off_timeout=1",
                "skip node /sys/nope unreadable", "skip node /$touchNode/sensitivity already max-like (50)",
                "applied node /$touchNode/sensitivity=255"),
            (0 until logs.length()).map { logs.getString(it) },
        )
        parts.restore.restoreAll(root, false)
        assertEquals("50", parts.run.read("$touchNode/sensitivity"))
    }

    @Test
    fun shellTimesOutQuotesAndReportsFailures() {
        val shell = Parts(AppRun()).shell
        // A 200 ms limit on a 3 s sleep ends in a timeout, reported as exit code -2 and not ok.
        val slow = shell.run("sleep 3", BackendType.SHELL, 200)
        assertTrue(slow.timedOut)
        assertFalse(slow.ok)
        assertEquals(-2, slow.exitCode)
        assertEquals("timeout after 200ms", slow.message)
        val tricky = "it's \$HOME \"q\" `id` \\n"
        // shellQuote must keep a single quote, $, double quotes, backticks and a backslash
        // literal, so printf %s gives the string back unchanged.
        assertEquals(tricky, shell.run("printf %s ${ShellCommandExecutor.shellQuote(tricky)}", root).stdout)
        val failed = shell.run("exit 3", BackendType.SHELL)
        assertEquals(3, failed.exitCode)
        assertEquals("failed", failed.message)
        assertEquals("No shell backend", shell.run("id", BackendType.APP).message)
    }

    @Test
    fun touchNodesGetValuesByNameAndTheScanDropsNoise() {
        // These files add values the engine should change, a uevent file and a power folder the
        // scan must drop, and an audio node outside the touch device.
        val parts = Parts(AppRun(prepare = {
            File(it, "$touchNode/noise_filter_rate").writeText("5")
            File(it, "$touchNode/high_sensitivity").writeText("0")
            File(it, "$touchNode/touch_boost").mkdirs()
            File(it, "$touchNode/touch_boost/uevent").writeText("0")
            File(it, "$touchNode/power").mkdirs()
            File(it, "$touchNode/power/touch_control").writeText("0")
            File(it, "sys/devices/platform/soc/audio/outputs").mkdirs()
            File(it, "sys/devices/platform/soc/audio/outputs/enable").writeText("0")
        }))
        val nodes = TouchSamplingScanner(parts.shell).scan(root, JSONArray())
        assertTrue("/$touchNode/sampling_rate" in nodes)
        assertTrue(nodes.none { it.endsWith("/uevent") || it.contains("/power/") })

        // Values follow the node's name: noise filters go to 0, sensitivity flags to 1, sampling
        // rates to 1000, sensitivity to 255 and slop to 1.
        TouchMaxEngine(parts.smart, parts.shell).apply(root, false, JSONArray())
        val run = parts.run
        assertEquals("0", run.read("$touchNode/noise_filter_rate"))
        assertEquals("1", run.read("$touchNode/high_sensitivity"))
        assertEquals("1000", run.read("$touchNode/sampling_rate"))
        assertEquals("255", run.read("$touchNode/sensitivity"))
        assertEquals("1", run.read("$touchNode/touch_slop"))
        // Nodes the scan dropped or that lie outside the touch device keep their values, and so
        // does max_slots.
        assertEquals("0", run.read("$touchNode/power/touch_control"))
        assertEquals("0", run.read("sys/devices/platform/soc/audio/outputs/enable"))
        assertEquals("5", run.read("$touchNode/max_slots"))
        assertEquals("80", run.read("settings/secure/multi_press_timeout"))
    }

    @Test
    fun fullPowerThroughShizukuSkipsCpuAndGpu() {
        // Deleting the rooted marker leaves Shizuku as the only privileged backend.
        val run = AppRun(prepare = { File(it, "rooted").delete() })
        run.bridge.requestShizukuPermission()
        // Shizuku's dialog pauses the app; the rescan on resume finds the grant.
        run.settle()
        run.bridge.applyFullPower("com.example.racer", "f1")
        run.settle()
        val result = run.result("f1")
        assertEquals("SHIZUKU", result.getString("backend"))
        assertTrue(result.logs().contains("CPU/GPU max skipped: root required for deep sysfs performance"))
        // The governor and the GPU minimum frequency keep their seed values because the CPU/GPU
        // step needs root.
        assertEquals("schedutil", run.read("sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"))
        assertEquals("220000000", run.read("sys/class/kgsl/kgsl-3d0/devfreq/min_freq"))
        assertEquals("1", run.read("$touchNode/glove_mode"))
        assertEquals("1080x2400", run.read("wm/size.override"))
        assertEquals("performance", run.read("cmd/game/com.example.racer"))
    }

    private fun AppRun.activity() = controller.get()
}

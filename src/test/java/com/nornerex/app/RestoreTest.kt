/*
 * Applies Full Power, then checks that Restore All and Restore Display put the device folder back,
 * comparing it file by file with the seed tree. Restore All must undo everything except the
 * per-game mode and use up its backups. Restore Display must touch only the wm overrides and
 * refresh keys. A run with no privileged backend checks the errors each restore reports.
 */
package com.nornerex.app

import android.view.WindowManager
import com.nornerex.app.stubs.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** J10 and J11: Restore All and Restore Display after Full Power. */
@RunWith(RobolectricTestRunner::class)
class RestoreTest {
    private val game = "com.example.racer"
    /**
     * This is the seed tree each run's device folder starts from. The path is relative to the
     * directory the tests run in.
     */
    private val seed = File("stubs/device")

    @Test
    fun restoreAllPutsTheDeviceBackAsSeeded() {
        val run = AppRun()
        run.bridge.applyFullPower(game, "f1")
        run.settle()
        run.bridge.restoreAll("r1")
        run.settle()
        val result = run.result("r1")
        assertEquals(0, result.getJSONArray("errors").length())
        val logs = result.logs()
        assertTrue(logs.contains("wm size restored"))
        assertTrue(logs.contains("restored node /sys/class/input/input3/device/glove_mode"))
        // Every seeded value is back and nothing else is left, but for game mode, which stays.
        assertEquals(files(seed), files(run.device).filterKeys { !it.startsWith("cmd/") })
        // Fixed performance mode is turned back off, but the game's own mode stays as set.
        assertEquals("false", run.read("cmd/power/fixed_performance_mode"))
        assertEquals("performance", run.read("cmd/game/$game"))
        val window = run.controller.get().window.attributes
        assertEquals(0, window.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.screenBrightness)

        // The backups are gone, so a second restore has nothing to put back.
        run.bridge.restoreAll("r2")
        run.settle()
        assertFalse(run.result("r2").logs().contains("restored"))
    }

    @Test
    fun restoreDisplayPutsBackOnlyTheDisplay() {
        val run = AppRun()
        run.bridge.applyFullPower(game, "f1")
        run.settle()
        run.bridge.restoreDisplay("d1")
        run.settle()
        assertTrue(run.result("d1").getBoolean("ok"))
        // The override files are deleted rather than rewritten, which leaves no override at all.
        assertFalse(run.exists("wm/size.override"))
        assertFalse(run.exists("wm/density.override"))
        assertEquals("60.0", run.read("settings/system/peak_refresh_rate"))
        // peak_refresh_rate had a seeded value and gets it back. min_refresh_rate was not seeded,
        // so its file is removed.
        assertFalse(run.exists("settings/system/min_refresh_rate"))
        // Touch values keep their boosted state, since they are outside the display restore.
        assertEquals("7", run.read("settings/system/pointer_speed"))
        assertEquals("1", run.read("sys/class/input/input3/device/glove_mode"))
    }

    @Test
    fun restoresReportTheMissingBackend() {
        val run = AppRun(prepare = { File(it, "rooted").delete(); File(it, "no-shizuku").createNewFile() })
        run.bridge.restoreDisplay("d1")
        run.bridge.restoreAll("r1")
        run.settle()
        assertFalse(run.result("d1").getBoolean("ok"))
        // The display restore needs a shell for wm, so it fails with ok false. Restore All still
        // resets the app window and reports the missing backend as its first error.
        assertEquals("display: no root/Shizuku backend for wm restore", run.result("d1").getJSONArray("errors").getString(0))
        assertEquals("No privileged backend; only app-window state restored", run.result("r1").getJSONArray("errors").getString(0))
    }

    private fun files(dir: File): Map<String, String> =
        dir.walk().filter { it.isFile }.associate { it.relativeTo(dir).path to it.readText().trim() }
}

package com.nornerex.app.v4

import android.app.Activity
import android.view.WindowManager
import org.json.JSONArray
import kotlin.math.roundToInt

/**
 * Keeps the game at the panel's top refresh rate, both in this app's window and system-wide.
 */
class FpsPriorityEngine(
    private val activity: Activity,
    private val scanner: SmartDeviceScanner,
    private val smartApply: SmartApplyEngine,
) {
    /**
     * Needs no permission: only this app's own window is changed. Queued on the UI thread, since
     * callers run on the shell worker.
     */
    fun applyAppWindow(logs: JSONArray) {
        // Read on the calling thread, before the UI work is queued.
        val maxRate = scanner.getMaxRefreshRate()
        activity.runOnUiThread {
            val window = activity.window
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val params = window.attributes
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            @Suppress("DEPRECATION")
            val mode = activity.windowManager.defaultDisplay.supportedModes.firstOrNull { it.refreshRate.roundToInt() == maxRate }
            params.preferredDisplayModeId = mode?.modeId ?: 0
            // The attributes are assigned back, since changes to the copy alone do not reach the
            // window.
            window.attributes = params
        }
        logs.put("app window queued: keep screen on, full brightness, $maxRate Hz mode")
    }

    /**
     * Undoes the three changes of applyAppWindow: screen-on flag, brightness and display mode.
     */
    fun clearAppWindow(logs: JSONArray) {
        activity.runOnUiThread {
            val window = activity.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val params = window.attributes
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            params.preferredDisplayModeId = 0
            window.attributes = params
        }
        logs.put("app window reset queued")
    }

    /**
     * Locks the system refresh rate at the panel maximum. Android stores these as floats, e.g.
     * "120.0"; RestoreManager.restoreDisplay puts back exactly these three keys.
     */
    fun applySystem(backend: BackendType?, canWriteSettings: Boolean, logs: JSONArray) {
        // The rate is turned into float text, e.g. 120 becomes "120.0".
        val rate = scanner.getMaxRefreshRate().toFloat().toString()
        listOf("peak_refresh_rate", "min_refresh_rate", "user_refresh_rate").forEach { key ->
            smartApply.applySetting(backend, "system", key, rate, logs, canWriteSettings = canWriteSettings)
        }
    }
}

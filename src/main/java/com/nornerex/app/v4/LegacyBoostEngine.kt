/*
 * Runs a fixed boost sequence and logs each outcome to the shared JSONArray. The app-window step
 * always runs; the touch and system setting changes run only when settings write permission is
 * granted.
 */
package com.nornerex.app.v4

import android.content.Context
import org.json.JSONArray

class LegacyBoostEngine(
    private val context: Context,
    private val fps: FpsPriorityEngine,
    private val touch: TouchMaxEngine,
    private val smartApply: SmartApplyEngine,
) {
    fun apply(canWriteSettings: Boolean, logs: JSONArray) {
        fps.applyAppWindow(logs)

        if (!canWriteSettings) {
            logs.put("app-only boost active: keep screen on + max app refresh + brightness")
            return
        }

        // The remaining steps run in this order and all log into the same array.
        touch.apply(null, true, logs)
        smartApply.applySetting(null, "global", "window_animation_scale", "0", logs, force = true)
        smartApply.applySetting(null, "global", "transition_animation_scale", "0", logs, force = true)
        smartApply.applySetting(null, "global", "animator_duration_scale", "0", logs, force = true)
        // 1800000 ms sets the screen-off timeout to 30 minutes.
        smartApply.applySetting(null, "system", "screen_off_timeout", "1800000", logs, force = true)
        logs.put("legacy system boost active")
    }
}

/*
 * Wraps a shared TouchSensitivityBooster for one Activity and mirrors its mode in local fields.
 * Each action binds the activity again before calling the booster, then resets dpiMultiplier and
 * initialAccelerationYOffsetPx to their neutral values. Disabling restores booster defaults and
 * sets currentMode to "off". Telemetry merges the booster's status JSON with these fields, and
 * local values replace any keys of the same name.
 */
package com.nornerex.app

import android.app.Activity
import android.provider.Settings
import android.view.View
import org.json.JSONObject

class TouchSensitivityOptimizer(private val activity: Activity) {

    data class PointerSpeedResult(
        val ok: Boolean,
        val value: Int,
        val method: String,
        val message: String
    )

    var isUltraResponsiveEnabled = false
        private set

    var currentMode = "off"
        private set

    var dpiMultiplier = 1.0f
        private set

    var initialAccelerationYOffsetPx = 0f
        private set

    init {
        TouchSensitivityBooster.bind(activity)
    }

    fun attachToView(view: View) {
        // Không cần gắn gì vào view.
    }

    fun applyTouchBoostProfile(mode: String) {
        TouchSensitivityBooster.bind(activity)
        // A blank or whitespace-only mode falls back to "touch", so "  " becomes "touch".
        currentMode = mode.ifBlank { "touch" }
        dpiMultiplier = 1.0f
        initialAccelerationYOffsetPx = 0f
        TouchSensitivityBooster.applyProfile(currentMode)
    }

    fun resetProfile() {
        disableAllBoosts()
    }

    fun disableAllBoosts() {
        TouchSensitivityBooster.bind(activity)
        TouchSensitivityBooster.restoreDefaults()
        isUltraResponsiveEnabled = false
        currentMode = "off"
        dpiMultiplier = 1.0f
        initialAccelerationYOffsetPx = 0f
    }

    fun setUltraResponsiveEnabled(enabled: Boolean) {
        TouchSensitivityBooster.bind(activity)
        // The flag follows what applyUltimateBoost returns, so a failed enable leaves it false and
        // currentMode "off".
        isUltraResponsiveEnabled = if (enabled) TouchSensitivityBooster.applyUltimateBoost() else {
            TouchSensitivityBooster.restoreDefaults()
            false
        }
        currentMode = if (isUltraResponsiveEnabled) "ultimate" else "off"
        dpiMultiplier = 1.0f
        initialAccelerationYOffsetPx = 0f
    }

    fun applyPointerSpeedIfAllowed(value: Int): PointerSpeedResult {
        // Out-of-range values are pinned to the nearest bound, so 12 becomes 7 and -9 becomes -7.
        val clamped = value.coerceIn(-7, 7)
        if (Settings.System.canWrite(activity)) {
            // An exception from putInt is reported as false rather than propagated.
            val ok = runCatching {
                Settings.System.putInt(activity.contentResolver, "pointer_speed", clamped)
            }.getOrDefault(false)
            return PointerSpeedResult(ok, clamped, if (ok) "WRITE_SETTINGS" else "WRITE_SETTINGS_FAILED", if (ok) "pointer_speed applied" else "WRITE_SETTINGS không khả dụng")
        }
        // Without WRITE_SETTINGS permission, the booster's backend is tried and its method name is
        // passed through unchanged.
        val result = TouchSensitivityBooster.applyPointerSpeed(clamped)
        return PointerSpeedResult(result.ok, clamped, result.method, if (result.ok) "pointer_speed applied" else result.message.ifBlank { "Không có backend đặc quyền" })
    }

    fun getTelemetryJson(): String {
        // The JSONObject constructor throws if statusJson does not return JSON object text.
        val json = JSONObject(TouchSensitivityBooster.statusJson())
        json.put("ultraResponsiveEnabled", isUltraResponsiveEnabled)
        json.put("currentMode", currentMode)
        json.put("dpiMultiplier", dpiMultiplier)
        json.put("initialAccelerationYOffsetPx", initialAccelerationYOffsetPx)
        return json.toString()
    }
}

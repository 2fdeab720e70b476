/*
 * Holds one game's saved settings; the defaults here match the fallbacks PerGamePresetManager.get
 * uses when a key is missing.
 */
package com.nornerex.app.v4

/**
 * The delay is read back clamped to 500–800 ms.
 */
data class GamePreset(
    val packageName: String,
    val resolutionMode: OptimizerMode = OptimizerMode.RECOMMENDED,
    val dpiMode: OptimizerMode = OptimizerMode.RECOMMENDED,
    val crosshairEnabled: Boolean = false,
    val autoReapply: Boolean = false,
    val preBoostDelayMs: Long = 650L,
    val crosshairSize: Int = 72,
    val crosshairOpacity: Float = 0.82f,
    val crosshairX: Int = 0,
    val crosshairY: Int = 0,
    val crosshairCentered: Boolean = true,
    val lastAppliedProfile: String = "Full Power Auto Max",
)

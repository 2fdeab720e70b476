/*
 * Stores and loads per-game presets in a private SharedPreferences file, with one set of keys per
 * package under a sanitized prefix. get rebuilds a GamePreset from those keys, filling in defaults
 * and clamping numeric fields. Each save method writes one group of keys with asynchronous
 * apply(), which updates the in-memory copy at once, so a get right after a save sees the new
 * value. Mode strings pass through modeOf on both save and load, so unknown text becomes
 * RECOMMENDED. toJson turns a loaded preset into a flat object with lowercase mode names.
 */
package com.nornerex.app.v4

import android.content.Context
import org.json.JSONObject

class PerGamePresetManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("dth_v4_presets", Context.MODE_PRIVATE)

    /**
     * Each field falls back to its default when its key is missing. Delay, size and opacity are
     * clamped, so a stored delay of 1000 loads as 800 and an opacity of 0.05 loads as 0.10.
     */
    fun get(packageName: String): GamePreset {
        val prefix = key(packageName)
        return GamePreset(
            packageName = packageName,
            resolutionMode = modeOf(prefs.getString("${prefix}_resolution", OptimizerMode.RECOMMENDED.name)),
            dpiMode = modeOf(prefs.getString("${prefix}_dpi", OptimizerMode.RECOMMENDED.name)),
            crosshairEnabled = prefs.getBoolean("${prefix}_crosshair_enabled", false),
            autoReapply = prefs.getBoolean("${prefix}_auto_reapply", false),
            preBoostDelayMs = prefs.getLong("${prefix}_delay", 650L).coerceIn(500L, 800L),
            crosshairSize = prefs.getInt("${prefix}_crosshair_size", 72).coerceIn(16, 320),
            crosshairOpacity = prefs.getFloat("${prefix}_crosshair_opacity", 0.82f).coerceIn(0.10f, 1f),
            crosshairX = prefs.getInt("${prefix}_crosshair_x", 0),
            crosshairY = prefs.getInt("${prefix}_crosshair_y", 0),
            crosshairCentered = prefs.getBoolean("${prefix}_crosshair_center", true),
            lastAppliedProfile = prefs.getString("${prefix}_last_profile", "Full Power Auto Max") ?: "Full Power Auto Max",
        )
    }

    fun saveResolutionMode(packageName: String, mode: String) {
        prefs.edit().putString("${key(packageName)}_resolution", modeOf(mode).name).apply()
    }

    fun saveDpiMode(packageName: String, mode: String) {
        prefs.edit().putString("${key(packageName)}_dpi", modeOf(mode).name).apply()
    }

    fun saveAutoReapply(packageName: String, enabled: Boolean) {
        prefs.edit().putBoolean("${key(packageName)}_auto_reapply", enabled).apply()
    }

    fun saveCrosshairEnabled(packageName: String, enabled: Boolean) {
        prefs.edit().putBoolean("${key(packageName)}_crosshair_enabled", enabled).apply()
    }

    fun saveCrosshairConfig(
        packageName: String,
        size: Int,
        opacity: Float,
        x: Int,
        y: Int,
        centered: Boolean,
    ) {
        // Size and opacity are clamped on save as well, but x and y are stored as given.
        prefs.edit()
            .putInt("${key(packageName)}_crosshair_size", size.coerceIn(16, 320))
            .putFloat("${key(packageName)}_crosshair_opacity", opacity.coerceIn(0.10f, 1f))
            .putInt("${key(packageName)}_crosshair_x", x)
            .putInt("${key(packageName)}_crosshair_y", y)
            .putBoolean("${key(packageName)}_crosshair_center", centered)
            .apply()
    }

    /**
     * Always writes the same fixed profile name, whatever was applied.
     */
    fun markApplied(packageName: String) {
        prefs.edit().putString("${key(packageName)}_last_profile", "Full Power Auto Max").apply()
    }

    /**
     * crosshairAsset is a constant and is not read from storage; modes are written in lowercase,
     * such as "extreme".
     */
    fun toJson(preset: GamePreset): JSONObject = JSONObject().apply {
        put("packageName", preset.packageName)
        put("resolutionMode", preset.resolutionMode.name.lowercase())
        put("dpiMode", preset.dpiMode.name.lowercase())
        put("crosshairEnabled", preset.crosshairEnabled)
        put("autoReapply", preset.autoReapply)
        put("preBoostDelayMs", preset.preBoostDelayMs)
        put("crosshairAsset", "crosshair_default")
        put("crosshairSize", preset.crosshairSize)
        put("crosshairOpacity", preset.crosshairOpacity)
        put("crosshairX", preset.crosshairX)
        put("crosshairY", preset.crosshairY)
        put("crosshairCentered", preset.crosshairCentered)
        put("lastAppliedProfile", preset.lastAppliedProfile)
    }

    /**
     * Matching ignores case, so "off" gives OFF; null, blank or unknown text gives RECOMMENDED.
     */
    private fun modeOf(value: String?): OptimizerMode = when (value?.uppercase()) {
        OptimizerMode.OFF.name -> OptimizerMode.OFF
        OptimizerMode.EXTREME.name -> OptimizerMode.EXTREME
        else -> OptimizerMode.RECOMMENDED
    }

    /**
     * A blank name maps to "default", and each character other than letters, digits, _, . and -
     * becomes _, so "my game" and "my_game" share one set of keys.
     */
    private fun key(packageName: String): String = packageName.ifBlank { "default" }.replace(Regex("[^A-Za-z0-9_.-]"), "_")
}

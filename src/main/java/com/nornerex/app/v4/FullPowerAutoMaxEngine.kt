package com.nornerex.app.v4

import android.content.Context
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

/**
 * The single Full Power action: every booster runs in a fixed order and shares one log.
 */
class FullPowerAutoMaxEngine(
    private val context: Context,
    private val shell: ShellCommandExecutor,
    private val scanner: SmartDeviceScanner,
    private val restore: RestoreManager,
    private val smartApply: SmartApplyEngine,
    private val fps: FpsPriorityEngine,
    private val touch: TouchMaxEngine,
    private val resolution: ResolutionOptimizer,
    private val dpi: DpiOptimizer,
    private val cpuGpu: CpuGpuMaxPerformanceEngine,
    private val gameMode: GameModeBooster,
    private val legacy: LegacyBoostEngine,
) {
    /**
     * Runs every boost step the available backend allows. Without root or Shizuku only the legacy
     * app-only / WRITE_SETTINGS path runs.
     */
    fun apply(packageName: String, preset: GamePreset, forceShortDelay: Boolean): JSONObject {
        val logs = JSONArray()
        val backend = shell.resolvePrivilegedBackend()
        // Checked on every apply, since the user may grant or revoke it between calls.
        val canWrite = Settings.System.canWrite(context)
        if (backend == null) {
            legacy.apply(canWrite, logs)
        } else {
            // Both wm steps run before the settle check, which looks for their "applied wm" log
            // lines.
            resolution.apply(preset.resolutionMode, backend, logs)
            dpi.apply(preset.dpiMode, backend, logs)
            // The display reports its old modes for a moment after a wm change, so the refresh
            // lock and the rescan below wait for it to settle.
            if ((0 until logs.length()).any { logs.getString(it).startsWith("applied wm") }) {
                Thread.sleep(if (forceShortDelay) SHORT_SETTLE_MS else SETTLE_MS)
            }
            fps.applySystem(backend, canWrite, logs)
            fps.applyAppWindow(logs)
            touch.apply(backend, canWrite, logs)
            cpuGpu.apply(backend, logs)
            gameMode.apply(packageName, backend, logs)
            listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale").forEach { key ->
                smartApply.applySetting(backend, "global", key, "0", logs)
            }
            // A fresh scan, so the cached scan the page reads shows the new display.
            scanner.scan(false)
        }
        // Marked applied on the legacy path too, so a later restore still runs.
        restore.markApplied(true)
        return JSONObject().apply {
            put("ok", true)
            put("message", if (backend != null) "Full Power applied via ${backend.name}" else "Full Power applied without root/Shizuku (legacy)")
            put("profile", "Full Power Auto Max")
            put("packageName", packageName)
            // APP stands for "no privileged backend" in the result.
            put("backend", (backend ?: BackendType.APP).name)
            put("logs", logs)
        }
    }

    companion object {
        private const val SHORT_SETTLE_MS = 300L
        private const val SETTLE_MS = 1200L
    }
}

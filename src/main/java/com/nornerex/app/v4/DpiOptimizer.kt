package com.nornerex.app.v4

import kotlin.math.roundToInt
import org.json.JSONArray

/**
 * Sets wm density to suit the resolution ResolutionOptimizer picks for the same mode.
 */
class DpiOptimizer(
    private val scanner: SmartDeviceScanner,
    private val shell: ShellCommandExecutor,
    private val restore: RestoreManager,
) {
    private val resolution = ResolutionOptimizer(scanner, shell, restore)

    /**
     * The twin of ResolutionOptimizer.apply over wm density: returns the applied or
     * already-matching density, or null when off, without a backend, on a parse failure, or when
     * the shell command fails.
     */
    fun apply(mode: OptimizerMode, backend: BackendType?, logs: JSONArray): String? {
        if (mode == OptimizerMode.OFF) {
            logs.put("dpi optimizer off")
            return null
        }
        if (backend == null) {
            logs.put("dpi optimizer skipped: root/Shizuku required")
            return null
        }

        val wm = scanner.queryWmDensity(backend)
        // A blank or non-numeric physical density gives null, and the step ends as a parse
        // failure.
        val physicalDensity = wm.optString("physical").toIntOrNull()
        // The target follows the physical panel, not the current override, so a resolution
        // change made just before does not compound.
        val physical = Regex("(\\d+)x(\\d+)").find(scanner.queryWmSize(backend).optString("physical"))
        if (physicalDensity == null || physical == null) {
            logs.put("dpi parse failed")
            return null
        }
        val width = physical.groupValues[1].toInt()
        val height = physical.groupValues[2].toInt()
        val targetSize = if (mode == OptimizerMode.EXTREME) resolution.extremeFor(width, height) else resolution.recommendedFor(width, height)
        // The density scales with the short side, e.g. 560 at 1440 wide gives 420 at 1080 wide,
        // so content keeps its size on screen.
        val target = (physicalDensity * minOf(targetSize.first, targetSize.second).toFloat() / minOf(width, height)).roundToInt()
        // Compared as text with the current density. A match leaves the device untouched and makes
        // no backup.
        if (target.toString() == wm.optString("current")) {
            logs.put("skip wm density already optimal $target")
            return target.toString()
        }

        // The backup is taken before the change: the prior override as a command, or a reset when
        // none was set.
        restore.backupWmDensity(wm.optString("override").takeIf { it.isNotBlank() }?.let { "wm density $it" } ?: "wm density reset")
        val result = shell.run("wm density $target", backend, 4_500L)
        logs.put(if (result.ok) "applied wm density $target" else "failed wm density $target: ${result.message}")
        // A failed command still logs, but returns null like the other failures.
        return target.toString().takeIf { result.ok }
    }
}

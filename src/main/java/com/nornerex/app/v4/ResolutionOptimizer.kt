/*
 * Lowers the display size through a shell wm size command, based on the chosen OptimizerMode.
 * apply reads the current size from the scanner, computes a target with computeTarget, backs up
 * the prior override with RestoreManager, then runs the command, logging each outcome. It needs a
 * backend, and with no backend or with OFF nothing is changed.
 */
package com.nornerex.app.v4

import kotlin.math.roundToInt
import org.json.JSONArray

class ResolutionOptimizer(
    private val scanner: SmartDeviceScanner,
    private val shell: ShellCommandExecutor,
    private val restore: RestoreManager,
) {
    fun apply(mode: OptimizerMode, backend: BackendType?, logs: JSONArray): String? {
        if (mode == OptimizerMode.OFF) {
            logs.put("resolution optimizer off")
            return null
        }
        if (backend == null) {
            logs.put("resolution optimizer skipped: root/Shizuku required")
            return null
        }

        // The current size is used when present; the physical size, which defaults to the current
        // one, is used only when the current size is blank.
        val wm = scanner.queryWmSize(backend)
        val currentRaw = wm.optString("current", "")
        val physicalRaw = wm.optString("physical", currentRaw)
        val current = parseSize(currentRaw.ifBlank { physicalRaw })
        if (current == null) {
            logs.put("resolution parse failed")
            return null
        }

        val target = computeTarget(current.first, current.second, mode)
        // When nothing would change, it returns the size without a backup or shell call.
        if (target.first == current.first && target.second == current.second) {
            logs.put("skip wm size already optimal ${target.first}x${target.second}")
            return "${target.first}x${target.second}"
        }

        // The backup happens before the change: an existing override is saved as its own wm size
        // command, otherwise as a reset.
        restore.backupWmSize(wm.optString("override").takeIf { it.isNotBlank() }?.let { "wm size $it" } ?: "wm size reset")
        val value = "${target.first}x${target.second}"
        val result = shell.run("wm size $value", backend, 4_500L)
        logs.put(if (result.ok) "applied wm size $value" else "failed wm size $value: ${result.message}")
        return value.takeIf { result.ok }
    }

    fun recommendedFor(width: Int, height: Int): Pair<Int, Int> = computeTarget(width, height, OptimizerMode.RECOMMENDED)

    fun extremeFor(width: Int, height: Int): Pair<Int, Int> = computeTarget(width, height, OptimizerMode.EXTREME)

    /**
     * The short side is capped by mode and floored at 540, and the long side keeps the aspect
     * ratio. For example, 1080x2400 gives 900x2000 under RECOMMENDED and 720x1600 under EXTREME.
     */
    private fun computeTarget(width: Int, height: Int, mode: OptimizerMode): Pair<Int, Int> {
        val short = minOf(width, height)
        val long = maxOf(width, height)
        val ratio = long.toFloat() / short.toFloat()
        val targetShort = when (mode) {
            OptimizerMode.OFF -> short
            OptimizerMode.RECOMMENDED -> when {
                short <= 720 -> short
                short <= 1080 -> short.coerceAtMost(900)
                else -> short.coerceAtMost(1080)
            }
            OptimizerMode.EXTREME -> short.coerceAtMost(720)
        }.coerceAtLeast(540)
        val targetLong = (targetShort * ratio).roundToInt()
        // Orientation is kept, so landscape input returns the long side first.
        return if (width <= height) targetShort to targetLong else targetLong to targetShort
    }

    private fun parseSize(value: String): Pair<Int, Int>? {
        // Takes the first NxM match; digit runs too long for an Int give null.
        val m = Regex("(\\d+)x(\\d+)").find(value) ?: return null
        val w = m.groupValues[1].toIntOrNull() ?: return null
        val h = m.groupValues[2].toIntOrNull() ?: return null
        return w to h
    }
}

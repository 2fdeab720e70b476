/*
 * Applies fixed touch tweaks: three Android settings through SmartApplyEngine, then, if a backend
 * exists, writes to the sysfs nodes that TouchSamplingScanner finds. Each node's candidate values
 * come from its path and go to writeFileCandidates. Every step logs into the shared array.
 */
package com.nornerex.app.v4

import org.json.JSONArray

class TouchMaxEngine(
    private val smartApply: SmartApplyEngine,
    private val shell: ShellCommandExecutor
) {
    fun apply(backend: BackendType?, canWriteSettings: Boolean, logs: JSONArray) {
        smartApply.applySetting(backend, "system", "pointer_speed", "7", logs, canWriteSettings = canWriteSettings)
        // The two secure settings always get canWriteSettings = false, whatever the caller
        // allowed.
        smartApply.applySetting(backend, "secure", "long_press_timeout", "150", logs, canWriteSettings = false)
        smartApply.applySetting(backend, "secure", "multi_press_timeout", "80", logs, canWriteSettings = false)
        if (backend == null) {
            logs.put("touch sysfs skipped: root/Shizuku unavailable")
            return
        }
        val nodes = TouchSamplingScanner(shell).scan(backend, logs)
        // Only the first 80 scanned paths, in the scanner's sorted order, get writes.
        nodes.take(80).forEach { node ->
            smartApply.writeFileCandidates(backend, node, valuesForTouchNode(node), logs)
        }
    }

    // Candidate values to try, in order, chosen from the node's name.
    private fun valuesForTouchNode(path: String): List<String> {
        val p = path.lowercase()
        return when {
            // Branches are checked top down, so a path such as touch_sensitivity_filter matches
            // the filter case and gets 0 and 1.
            p.contains("edge") || p.contains("palm") || p.contains("filter") || p.contains("debounce") || p.contains("noise") || p.contains("jitter") -> listOf("0", "1")
            p.contains("glove") || p.contains("high_sensitivity") || p.contains("touch_boost") || p.contains("game") -> listOf("1", "2", "on", "true")
            p.contains("report") || p.contains("poll") || p.contains("sampling") || p.contains("sample") || p.contains("rate") -> listOf("1000", "960", "720", "480", "360", "240", "120")
            p.contains("sensitivity") || p.contains("gain") || p.contains("strength") -> listOf("255", "200", "128", "64", "32", "16", "8", "4", "2", "1")
            else -> listOf("1")
        }
    }
}

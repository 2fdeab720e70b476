/*
 * Pins CPU and GPU at their top frequency when running as root. It locates sysfs control files
 * with find and routes every value through SmartApplyEngine, which also receives the shared log
 * array. CPU governors become performance, and each policy's min and max limits are set to its
 * hardware maximum. GPU governors are set the same way, with limits taken from the largest
 * available frequency.
 */
package com.nornerex.app.v4

import org.json.JSONArray

class CpuGpuMaxPerformanceEngine(
    private val shell: ShellCommandExecutor,
    private val smartApply: SmartApplyEngine,
) {
    fun apply(backend: BackendType?, logs: JSONArray) {
        // Any other backend, null included, only logs a skip and writes nothing.
        if (backend != BackendType.ROOT) {
            logs.put("CPU/GPU max skipped: root required for deep sysfs performance")
            return
        }
        applyCpu(backend, logs)
        applyGpu(backend, logs)
    }

    private fun applyCpu(backend: BackendType, logs: JSONArray) {
        // Newer kernels keep each policy in cpufreq/policyN, where cpuN/cpufreq is a symlink that
        // find does not follow; older ones keep it in cpuN/cpufreq. The patterns match both.
        val governors = shell.run(
            "find /sys/devices/system/cpu -path '*/cpufreq/*scaling_governor' -type f 2>/dev/null | sort -u",
            backend,
            3500,
        ).stdout.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.toList()
        governors.forEach { path ->
            smartApply.writeFileCandidates(backend, path, listOf("performance"), logs)
        }
        val maxFreqFiles = shell.run(
            "find /sys/devices/system/cpu -path '*/cpufreq/*cpuinfo_max_freq' -type f 2>/dev/null | sort -u",
            backend,
            3500,
        ).stdout.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.toList()
        maxFreqFiles.forEach { maxPath ->
            val max = shell.run("cat ${ShellCommandExecutor.shellQuote(maxPath)}", backend, 2000).stdout.trim()
            // An empty read skips the policy so no blank limit is written.
            if (max.isNotBlank()) {
                // The base is the policy's directory, e.g. ".../cpu0/cpufreq/cpuinfo_max_freq"
                // becomes ".../cpu0/cpufreq", and ".../cpufreq/policy0/cpuinfo_max_freq" becomes
                // ".../cpufreq/policy0".
                val base = maxPath.removeSuffix("/cpuinfo_max_freq")
                smartApply.writeFileCandidates(backend, "$base/scaling_max_freq", listOf(max), logs)
                // Setting min equal to max pins the policy at its ceiling, e.g. 2400000 goes to
                // both files.
                smartApply.writeFileCandidates(backend, "$base/scaling_min_freq", listOf(max), logs)
            }
        }
    }

    private fun applyGpu(backend: BackendType, logs: JSONArray) {
        val gpuFiles = shell.run(
            """
            find /sys/class/kgsl /sys/class/devfreq /sys/devices/platform -maxdepth 6 -type f 2>/dev/null | \
            grep -Ei '(kgsl|gpu|mali|adreno).*(governor|min_freq|max_freq|available_frequencies|cur_freq)$' | sort -u
            """.trimIndent(),
            backend,
            4500,
        ).stdout.lineSequence().map { it.trim() }.filter { it.isNotBlank() }.toList()

        // Keyed by device directory, so repeated paths collapse and discovery order is kept.
        val freqTargets = linkedMapOf<String, String>()
        gpuFiles.forEach { path ->
            when {
                path.endsWith("governor") -> smartApply.writeFileCandidates(backend, path, listOf("performance"), logs)
                path.endsWith("available_frequencies") -> {
                    // Non-numeric tokens are dropped, so "300000000 600000000 x" yields 600000000.
                    val values = shell.run("cat ${ShellCommandExecutor.shellQuote(path)}", backend, 2000)
                        .stdout
                        .trim()
                        .split(Regex("\\s+"))
                        .mapNotNull { it.toLongOrNull() }
                    val max = values.maxOrNull()
                    // For .../devfreq/gpu0/available_frequencies the base is .../devfreq/gpu0;
                    // nothing is stored if no number was parsed.
                    if (max != null) freqTargets[path.removeSuffix("/available_frequencies")] = max.toString()
                }
            }
        }
        // Raising min to max holds each GPU at its top listed frequency.
        freqTargets.forEach { (base, maxFreq) ->
            smartApply.writeFileCandidates(backend, "$base/max_freq", listOf(maxFreq), logs)
            smartApply.writeFileCandidates(backend, "$base/min_freq", listOf(maxFreq), logs)
        }
    }
}

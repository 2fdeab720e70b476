/*
 * Lists candidate touch-tuning files under the sysfs input and platform trees by running find and
 * grep through the given backend, and returns their paths. A separate look at
 * /proc/bus/input/devices only adds a log line.
 */
package com.nornerex.app.v4

import org.json.JSONArray

class TouchSamplingScanner(private val shell: ShellCommandExecutor) {
    fun scan(backend: BackendType, logs: JSONArray): List<String> {
        // The short fragments tp and ts only count as a whole name part (tp_info, sec_ts), not
        // inside words such as outputs or max_slots.
        val cmd = "{ find /sys/class/input /sys/devices/virtual/input /sys/devices/platform -maxdepth 7 -type f 2>/dev/null; } | \\\n" +
            "grep -Ei '(touch|(^|[^a-z0-9])(tp|ts)([^a-z0-9]|$)|sampling|report_rate|poll_rate|polling|sample_rate|touch_boost|sensitivity|high_sensitivity|glove|edge|palm|debounce|noise|filter|game_mode)' | sort -u"
        val result = shell.run(cmd, backend, 5000L)
        // Its result never affects the returned list; a non-blank match only logs that touch input
        // is present.
        val inputDevices = shell.run("grep -Ei 'touch|tp|ts|screen|goodix|synaptics|focal|sec_touch' /proc/bus/input/devices 2>/dev/null | head -20", backend, 2500L)
        if (!inputDevices.stdout.isBlank()) logs.put("/proc/bus/input/devices inspected: touch input present")
        // A failed find command yields an empty list, which leaves TouchMaxEngine nothing to
        // write.
        if (!result.ok) {
            logs.put("touch scan failed: ${result.message}")
            return emptyList()
        }
        val nodes = result.stdout.lineSequence().map { it.trim() }.filter { it.startsWith("/sys/") && it.isNotBlank() }
            .filterNot { it.endsWith("/uevent") || it.contains("/power/") }.distinct().toList()
        logs.put("touch scan found ${nodes.size} candidate nodes")
        return nodes
    }
}

package com.nornerex.app

import com.nornerex.app.stubs.AppRun
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/** The result the page received for [callbackId] through window.DTH.nativeResult. */
fun AppRun.result(callbackId: String): JSONObject {
    // Results arrive as scripts the bridge evaluates. The id is quoted as in JSON, and the last
    // match wins, so a reused id gives the newest result.
    val prefix = "window.DTH && window.DTH.nativeResult(${JSONObject.quote(callbackId)}, "
    // The JSON is the text between the prefix and the closing ");".
    return JSONObject(scripts.last { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(");"))
}

/** A device node or settings value, e.g. "settings/system/pointer_speed". */
fun AppRun.read(path: String): String = File(device, path).readText().trim()

fun AppRun.exists(path: String): Boolean = File(device, path).exists()

/** The result's log lines, one per line. */
fun JSONObject.logs(): String = getJSONArray("logs").let { lines -> (0 until lines.length()).joinToString("\n") { lines.getString(it) } }

/**
 * Lays [device] out as newer kernels do: input3 and its device are symlinks into the touch
 * controller's folder, and cpuN/cpufreq are symlinks to cpufreq/policyN.
 */
fun linkLikeANewerKernel(device: File) {
    val sys = device.toPath().resolve("sys")
    val client = sys.resolve("devices/platform/soc/i2c-2/2-0049")
    Files.createDirectories(client.parent)
    Files.move(sys.resolve("class/input/input3/device"), client)
    Files.createDirectories(client.resolve("input"))
    Files.move(sys.resolve("class/input/input3"), client.resolve("input/input3"))
    // "../.." from input3 resolves to the controller folder, so input3/device points back at
    // 2-0049.
    Files.createSymbolicLink(client.resolve("input/input3/device"), Paths.get("../.."))
    Files.createSymbolicLink(sys.resolve("class/input/input3"), Paths.get("../../devices/platform/soc/i2c-2/2-0049/input/input3"))
    val cpu = sys.resolve("devices/system/cpu")
    Files.createDirectories(cpu.resolve("cpufreq"))
    listOf(0, 4).forEach {
        Files.move(cpu.resolve("cpu$it/cpufreq"), cpu.resolve("cpufreq/policy$it"))
        // Each cpuN/cpufreq becomes a relative link to cpufreq/policyN, e.g. cpu4/cpufreq to
        // ../cpufreq/policy4.
        Files.createSymbolicLink(cpu.resolve("cpu$it/cpufreq"), Paths.get("../cpufreq/policy$it"))
    }
}

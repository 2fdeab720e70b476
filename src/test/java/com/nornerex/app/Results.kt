package com.nornerex.app

import com.nornerex.app.stubs.AppRun
import org.json.JSONObject
import java.io.File

/** The result the page received for [callbackId] through window.DTH.nativeResult. */
fun AppRun.result(callbackId: String): JSONObject {
    val prefix = "window.DTH && window.DTH.nativeResult(${JSONObject.quote(callbackId)}, "
    return JSONObject(scripts.last { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(");"))
}

/** A device node or settings value, e.g. "settings/system/pointer_speed". */
fun AppRun.read(path: String): String = File(device, path).readText().trim()

fun AppRun.exists(path: String): Boolean = File(device, path).exists()

/** The result's log lines, one per line. */
fun JSONObject.logs(): String = getJSONArray("logs").let { lines -> (0 until lines.length()).joinToString("\n") { lines.getString(it) } }

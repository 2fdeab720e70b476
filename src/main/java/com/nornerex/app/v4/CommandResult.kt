/*
 * Holds one shell command's outcome; message prefers trimmed stderr, then trimmed stdout, and
 * falls back to ok or failed.
 */
package com.nornerex.app.v4

data class CommandResult(
    val ok: Boolean,
    val stdout: String = "",
    val stderr: String = "",
    val exitCode: Int = -1,
    val backend: BackendType = BackendType.APP,
    val timedOut: Boolean = false
) {
    val message: String
        get() = listOf(stderr.trim(), stdout.trim())
            .firstOrNull { it.isNotBlank() }
            ?: if (ok) "ok" else "failed"
}

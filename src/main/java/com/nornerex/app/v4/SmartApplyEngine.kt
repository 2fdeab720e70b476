/*
 * Applies setting and file-node changes to the device, either through shell commands run on a
 * chosen backend or directly through the Android Settings API. Each change follows the same order:
 * read the current value, skip if it already matches, hand the old value to the restore manager,
 * write, then append a result line to the caller's logs array. Backing up before writing means the
 * restore manager holds the prior value even when the write later fails.
 */
package com.nornerex.app.v4

import android.content.Context
import android.provider.Settings

import org.json.JSONArray

class SmartApplyEngine(
    private val context: Context,
    private val shell: ShellCommandExecutor,
    private val restore: RestoreManager
) {
    /**
     * Returns true only when a write succeeded; a value already equal to target after trimming
     * returns false without a backup or write, unless force is set. Forcing callers hold
     * WRITE_SETTINGS, so without a backend they read and write through the Settings API.
     */
    fun applySetting(backend: BackendType?, table: String, key: String, target: String, logs: JSONArray, timeoutMs: Long = 3000L, canWriteSettings: Boolean = false, force: Boolean = false): Boolean {
        // Direct access is allowed when the caller holds write permission or forces the change;
        // the same flag lets the read fall back to the ContentResolver and lets the write use
        // putSettingDirect when no backend is given.
        val direct = canWriteSettings || force
        val current = readSetting(backend, table, key, direct)
        // Both sides are trimmed, so a current "120 " matches a target "120" and is skipped; a
        // null current never matches.
        if (!force && current != null && current.trim() == target.trim()) {
            logs.put("skip $table.$key already $target")
            return false
        }
        // The backup is recorded before the write is attempted, with null passed when the key had
        // no value.
        restore.backupSetting(table, key, current)
        val ok = if (backend != null) {
            shell.run("settings put $table ${ShellCommandExecutor.shellQuote(key)} ${ShellCommandExecutor.shellQuote(target)}", backend, timeoutMs).ok
        } else if (direct) {
            putSettingDirect(table, key, target)
        } else {
            // With no backend and no direct access nothing is written, but the backup above is
            // still recorded and "failed" is logged.
            false
        }
        logs.put("${if (ok) "applied" else "failed"} $table.$key=$target")
        return ok
    }

    /**
     * Reads only through the backend, backs up the value, then deletes the key by shell; without a
     * backend it writes nothing, returns false and logs "skip delete".
     */
    fun deleteOrRestoreSettingBackup(backend: BackendType?, table: String, key: String, logs: JSONArray): Boolean {
        val current = readSetting(backend, table, key, false)
        restore.backupSetting(table, key, current)
        val ok = if (backend != null) shell.run("settings delete $table ${ShellCommandExecutor.shellQuote(key)}", backend, 2500L).ok else false
        logs.put("${if (ok) "deleted" else "skip delete"} $table.$key")
        return ok
    }

    fun readSetting(backend: BackendType?, table: String, key: String, canReadDirect: Boolean): String? {
        if (backend != null) {
            val r = shell.run("settings get $table ${ShellCommandExecutor.shellQuote(key)}", backend, 2500L)
            // A successful read whose trimmed output is the literal text "null" is returned as
            // Kotlin null.
            if (r.ok) return r.stdout.trim().takeIf { it != "null" }
        }
        if (canReadDirect) {
            runCatching {
                // This return leaves readSetting directly; if the resolver throws, runCatching
                // absorbs it and control falls through to return null.
                return when (table) {
                    "global" -> Settings.Global.getString(context.contentResolver, key)
                    "secure" -> Settings.Secure.getString(context.contentResolver, key)
                    "system" -> Settings.System.getString(context.contentResolver, key)
                    else -> null
                }
            }
        }
        return null
    }

    /**
     * An unreadable node returns false without a backup, and a node already equal to any candidate
     * is skipped. Otherwise candidates are tried in list order, and the first one that reads back
     * as written ends the loop with true.
     */
    fun writeFileCandidates(backend: BackendType, path: String, candidates: List<String>, logs: JSONArray): Boolean {
        val before = shell.run("cat ${ShellCommandExecutor.shellQuote(path)}", backend, 2500L)
        if (!before.ok) { logs.put("skip node $path unreadable"); return false }
        val current = before.stdout.trim()
        if (candidates.any { it.trim() == current }) { logs.put("skip node $path already max-like ($current)"); return false }
        restore.backupFile(path, current)
        for (value in candidates) {
            // printf %s writes the value with no trailing newline, and both value and path are
            // shell-quoted.
            val write = shell.run("printf %s ${ShellCommandExecutor.shellQuote(value)} > ${ShellCommandExecutor.shellQuote(path)}", backend, 3000L)
            if (write.ok) {
                val after = shell.run("cat ${ShellCommandExecutor.shellQuote(path)}", backend, 2000L).stdout.trim()
                if (after == value || after.isBlank()) { logs.put("applied node $path=$value"); return true }
            }
        }
        logs.put("failed node $path")
        return false
    }

    /**
     * Only the system and global tables are written; any other table, including secure, returns
     * false, and any thrown exception also yields false.
     */
    private fun putSettingDirect(table: String, key: String, target: String): Boolean {
        return runCatching {
            when (table) {
                "system" -> Settings.System.putString(context.contentResolver, key, target)
                "global" -> Settings.Global.putString(context.contentResolver, key, target)
                else -> false
            }
        }.getOrDefault(false)
    }
}

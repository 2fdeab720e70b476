/*
 * Keeps first-seen backups of device settings, file contents and display restore commands in a
 * private preference file, and later replays them to undo changes. The backup methods only write
 * when no entry exists yet, so repeated tuning never overwrites the original value. Settings and
 * files are stored as JSON objects serialized into single preference strings, read through
 * readJson and written through writeJson. restoreDisplay replays only the wm commands and three
 * refresh-rate settings and keeps the backups. restoreAll replays everything through
 * WRITE_SETTINGS and/or a privileged shell via ShellCommandExecutor, then deletes the backups.
 */
package com.nornerex.app.v4

import android.content.Context
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callers back up values before changing them and call a restore method later; both sides share
 * state only through the preference file, so backups survive process restarts.
 */
class RestoreManager(
    private val context: Context,
    private val shell: ShellCommandExecutor,
) {
    /**
     * Holds the backup JSON strings, the two wm restore commands, app_ flags and the
     * full_power_applied marker.
     */
    private val prefs = context.getSharedPreferences("dth_v4_restore", Context.MODE_PRIVATE)

    /**
     * Entries are keyed as table:key, so backupSetting("system", "peak_refresh_rate", "120")
     * stores "120" under system:peak_refresh_rate; a later call for the same pair is ignored and
     * the first value is kept.
     */
    fun backupSetting(table: String, key: String, value: String?) {
        val json = readJson(KEY_SETTINGS)
        val identity = "$table:$key"
        if (!json.has(identity)) {
            // A null value means the setting did not exist; it is recorded as the MISSING marker
            // so restore deletes the setting rather than writing a string.
            json.put(identity, value ?: MISSING)
            writeJson(KEY_SETTINGS, json)
        }
    }

    fun backupFile(path: String, value: String?) {
        // Unlike settings, a null file value records nothing, so that path is left untouched on
        // restore.
        if (value == null) return
        val json = readJson(KEY_FILES)
        if (!json.has(path)) {
            json.put(path, value)
            writeJson(KEY_FILES, json)
        }
    }

    /**
     * Stores a ready-made shell command, not a size value; restore runs it verbatim, and only the
     * first command is kept.
     */
    fun backupWmSize(restoreCommand: String) {
        if (!prefs.contains(KEY_WM_SIZE_RESTORE)) {
            prefs.edit().putString(KEY_WM_SIZE_RESTORE, restoreCommand).apply()
        }
    }


    /**
     * Same first-write-wins rule as backupWmSize, under its own key.
     */
    fun backupWmDensity(restoreCommand: String) {
        if (!prefs.contains(KEY_WM_DENSITY_RESTORE)) {
            prefs.edit().putString(KEY_WM_DENSITY_RESTORE, restoreCommand).apply()
        }
    }

    fun backupAppFlag(key: String, value: String) {
        if (!prefs.contains("app_$key")) {
            prefs.edit().putString("app_$key", value).apply()
        }
    }

    /**
     * Only a flag; restoreAll resets it to false while clearing the backups.
     */
    fun markApplied(applied: Boolean) {
        prefs.edit().putBoolean("full_power_applied", applied).apply()
    }

    /**
     * Display-only undo: replays wm size, wm density and three refresh-rate settings through the
     * shell, but leaves every backup in place so restoreAll can still use them.
     */
    fun restoreDisplay(backend: BackendType?): JSONObject {
        val logs = JSONArray()
        val errors = JSONArray()
        restoreAppWindow(logs)
        if (backend != null) {
            prefs.getString(KEY_WM_SIZE_RESTORE, null)?.let { command ->
                val result = shell.run(command, backend, timeoutMs = 4500)
                if (result.ok) logs.put("display: restored wm size") else errors.put("display wm size: ${result.message}")
            }
            prefs.getString(KEY_WM_DENSITY_RESTORE, null)?.let { command ->
                val result = shell.run(command, backend, timeoutMs = 4500)
                if (result.ok) logs.put("display: restored wm density") else errors.put("display wm density: ${result.message}")
            }
            // Each refresh-rate key is restored only if a backup exists for it; keys without one
            // add neither a log nor an error line.
            restoreSetting(backend, "system", "peak_refresh_rate", logs, errors)
            restoreSetting(backend, "system", "min_refresh_rate", logs, errors)
            restoreSetting(backend, "system", "user_refresh_rate", logs, errors)
        } else {
            // Without a backend only the app-window log line is produced, and ok comes back false.
            errors.put("display: no root/Shizuku backend for wm restore")
        }
        return JSONObject().apply {
            // ok is true only when no step added an error.
            put("ok", errors.length() == 0)
            put("logs", logs)
            put("errors", errors)
        }
    }

    /**
     * Full undo. With both WRITE_SETTINGS and a backend, system and global entries are written
     * twice: first through the Settings API, then by the shell pass, which also covers any other
     * table.
     */
    fun restoreAll(backend: BackendType?, canWriteSettings: Boolean): JSONObject {
        val logs = JSONArray()
        val errors = JSONArray()
        restoreAppWindow(logs)
        if (canWriteSettings) restoreWritableSettings(logs, errors)
        if (backend != null) {
            restoreSettingsViaShell(backend, logs, errors)
            restoreFilesViaShell(backend, logs, errors)
            prefs.getString(KEY_WM_SIZE_RESTORE, null)?.let { command ->
                val result = shell.run(command, backend, timeoutMs = 4500)
                if (result.ok) logs.put("wm size restored") else errors.put("wm size restore failed: ${result.message}")
            }
            prefs.getString(KEY_WM_DENSITY_RESTORE, null)?.let { command ->
                val result = shell.run(command, backend, timeoutMs = 4500)
                if (result.ok) logs.put("wm density restored") else errors.put("wm density restore failed: ${result.message}")
            }
            // Its result is not checked, so it adds no log or error line.
            shell.run("cmd power set-fixed-performance-mode-enabled false", backend, timeoutMs = 2500)
        } else if (!canWriteSettings) {
            errors.put("No privileged backend; only app-window state restored")
        }
        // Backups are dropped whether or not each restore succeeded, so a later restoreAll finds
        // nothing to replay; app_ flags are not removed here.
        prefs.edit().remove(KEY_SETTINGS).remove(KEY_FILES).remove(KEY_WM_SIZE_RESTORE).remove(KEY_WM_DENSITY_RESTORE).putBoolean("full_power_applied", false).apply()
        // Writes to the same preference file that ShellCommandExecutor uses as its cache.
        context.getSharedPreferences("dth_v4_cache", Context.MODE_PRIVATE).edit().putString("last_profile", "none").apply()
        return JSONObject().apply {
            put("ok", true)
            put("logs", logs)
            put("errors", errors)
            put("message", "Restore All completed; values with backups were restored or reported.")
        }
    }

    private fun restoreAppWindow(logs: JSONArray) {
        // Only records the reset; no window state is changed here.
        logs.put("app window flags queued for reset")
    }

    /**
     * Settings API path, limited to system and global because those are the only tables these
     * calls write; other tables are skipped here and left to the shell pass.
     */
    private fun restoreWritableSettings(logs: JSONArray, errors: JSONArray) {
        val json = readJson(KEY_SETTINGS)
        json.keys().forEach { identity ->
            val parts = identity.split(":", limit = 2)
            // Keys without a colon are skipped; limit = 2 keeps any further colons inside the key
            // part.
            if (parts.size != 2) return@forEach
            val table = parts[0]
            val key = parts[1]
            if (table !in setOf("system", "global")) return@forEach
            val value = json.optString(identity, MISSING)
            try {
                // A MISSING backup is written as null instead of the marker string.
                val ok = if (value == MISSING) {
                    when (table) {
                        "system" -> Settings.System.putString(context.contentResolver, key, null)
                        "global" -> Settings.Global.putString(context.contentResolver, key, null)
                        else -> false
                    }
                } else {
                    when (table) {
                        "system" -> Settings.System.putString(context.contentResolver, key, value)
                        "global" -> Settings.Global.putString(context.contentResolver, key, value)
                        else -> false
                    }
                }
                // A false return adds nothing to logs or errors; only thrown exceptions become
                // errors.
                if (ok) logs.put("restored $table.$key via WRITE_SETTINGS")
            } catch (error: Throwable) {
                errors.put("WRITE_SETTINGS restore $table.$key failed: ${error.message ?: "unknown"}")
            }
        }
    }

    /**
     * Runs one settings command per backup with a 3500 ms timeout; key and value are both
     * shell-quoted.
     */
    private fun restoreSettingsViaShell(backend: BackendType, logs: JSONArray, errors: JSONArray) {
        val json = readJson(KEY_SETTINGS)
        json.keys().forEach { identity ->
            val parts = identity.split(":", limit = 2)
            if (parts.size != 2) return@forEach
            val table = parts[0]
            val key = parts[1]
            val value = json.optString(identity, MISSING)
            val command = if (value == MISSING) {
                "settings delete $table ${ShellCommandExecutor.shellQuote(key)}"
            } else {
                "settings put $table ${ShellCommandExecutor.shellQuote(key)} ${ShellCommandExecutor.shellQuote(value)}"
            }
            val result = shell.run(command, backend, timeoutMs = 3500)
            if (result.ok) logs.put("restored $table.$key") else errors.put("restore $table.$key failed: ${result.message}")
        }
    }

    private fun restoreSetting(backend: BackendType, table: String, key: String, logs: JSONArray, errors: JSONArray) {
        val json = readJson(KEY_SETTINGS)
        val identity = "$table:$key"
        // Returns without a log or error line when this key has no backup.
        if (!json.has(identity)) return
        val value = json.optString(identity, MISSING)
        val command = if (value == MISSING) {
            "settings delete $table $key"
        } else {
            "settings put $table $key ${ShellCommandExecutor.shellQuote(value)}"
        }
        val result = shell.run(command, backend, timeoutMs = 3500)
        if (result.ok) logs.put("restored $table.$key") else errors.put("restore $table.$key failed: ${result.message}")
    }

    private fun restoreFilesViaShell(backend: BackendType, logs: JSONArray, errors: JSONArray) {
        val json = readJson(KEY_FILES)
        json.keys().forEach { path ->
            val value = json.optString(path, "")
            // printf %s writes the saved text exactly, with no added newline and no format
            // interpretation of its content, and the redirect replaces the file's contents.
            val command = "printf %s ${ShellCommandExecutor.shellQuote(value)} > ${ShellCommandExecutor.shellQuote(path)}"
            val result = shell.run(command, backend, timeoutMs = 3500)
            if (result.ok) logs.put("restored node $path") else errors.put("restore node $path failed: ${result.message}")
        }
    }

    private fun readJson(key: String): JSONObject {
        val raw = prefs.getString(key, null)
        // Blank or unparseable stored text yields an empty object, so a corrupt backup behaves as
        // if none existed and the next backup call starts a fresh map.
        return if (raw.isNullOrBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    }

    private fun writeJson(key: String, value: JSONObject) {
        // apply() saves asynchronously; the in-memory preferences already hold the new string for
        // the next readJson.
        prefs.edit().putString(key, value.toString()).apply()
    }

    companion object {
        /**
         * Stored in place of a value that was absent at backup time; restore turns it into a
         * delete.
         */
        private const val MISSING = "__dth_missing__"
        private const val KEY_SETTINGS = "settings_backups"
        private const val KEY_FILES = "file_backups"
        private const val KEY_WM_SIZE_RESTORE = "wm_size_restore_cmd"
        private const val KEY_WM_DENSITY_RESTORE = "wm_density_restore_cmd"
    }
}

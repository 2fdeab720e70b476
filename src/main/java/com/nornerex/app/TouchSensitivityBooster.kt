/*
 * Raises touch responsiveness through a privileged shell, either Shizuku or su. It changes three
 * Android settings, writes candidate values into touch-controller sysfs files and sets CPU
 * governors to performance, keeping the earlier values so restoreDefaults can write them back.
 * bind must run first: it stores the application context that applyProfile and restoreDefaults
 * need, and registers Shizuku listeners that keep the shared binder and permission flags current.
 * Each public operation resolves a backend and then sends shell commands through exec, which runs
 * them via Shizuku's process API or via su. Backups live as three JSON objects in
 * SharedPreferences, and the last outcome is kept in volatile fields that statusJson reports.
 */
package com.nornerex.app

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.lang.ref.WeakReference
import java.util.Locale
import org.json.JSONObject
import rikka.shizuku.Shizuku

object TouchSensitivityBooster {

    private const val TAG = "TouchSensitivityBooster"
    /**
     * One preferences file holds all three backup maps, each stored as a JSON string under one of
     * the KEY_ constants below.
     */
    private const val PREFS = "dth_touch_booster_state"
    private const val KEY_SETTING_BACKUPS = "setting_backups_json"
    private const val KEY_SYSFS_BACKUPS = "sysfs_backups_json"
    private const val KEY_GOVERNOR_BACKUPS = "governor_backups_json"
    /**
     * Stored in place of a setting that had no value when it was backed up, so restoreDefaults
     * deletes that setting instead of writing a value into it.
     */
    private const val MISSING_SENTINEL = "__missing__"
    /**
     * Passed to Shizuku.requestPermission; the permission result listener ignores results that
     * carry any other code.
     */
    private const val REQUEST_CODE = 9021

    enum class Backend { SHIZUKU, ROOT, NONE }

    /**
     * ok is true only for a process exit code of 0; the defaults describe a command that never
     * ran, with exitCode -1 and method "none".
     */
    data class ShellResult(
        val ok: Boolean,
        val stdout: String = "",
        val stderr: String = "",
        val exitCode: Int = -1,
        val method: String = "none",
    ) {
        /**
         * Prefers stderr over stdout: stderr "  " with stdout "done" gives "done", and both blank
         * give "".
         */
        val message: String
            get() = listOf(stderr.trim(), stdout.trim()).firstOrNull { it.isNotBlank() }.orEmpty()
    }

    /**
     * Guards bind, isShizukuAvailable and the three operations, so backups are loaded, changed and
     * saved by one caller at a time; the Shizuku listeners and statusJson touch the flags without
     * it.
     */
    private val lock = Any()
    private var appContext: Context? = null
    private var activityRef: WeakReference<Activity?>? = null
    private var shizukuInstalled = false
    /**
     * Rewritten by refreshShizukuState and by the Shizuku listeners; refreshShizukuState never
     * leaves permissionGranted true while binderAlive is false.
     */
    private var binderAlive = false
    private var permissionGranted = false
    /**
     * Set only after all three listener registrations succeed, so a failed attempt is retried on
     * the next bind.
     */
    private var listenersRegistered = false
    /**
     * These volatile fields are written under the lock but read by statusJson without it.
     */
    @Volatile
    private var lastBackend = "none"
    @Volatile
    private var lastMessage = "Idle"
    @Volatile
    private var lastTouchFileCount = 0
    @Volatile
    private var lastTouchWrites = 0
    @Volatile
    private var lastGovernorWrites = 0
    @Volatile
    private var lastSettingWrites = 0

    fun bind(activity: Activity) {
        synchronized(lock) {
            appContext = activity.applicationContext
            activityRef = WeakReference(activity)
            // Only reported through isShizukuInstalled and statusJson; backend choice depends on
            // the binder ping and root check, not on this flag.
            shizukuInstalled = isPackageInstalled(activity, "moe.shizuku.privileged.api")
            registerShizukuListenersIfNeeded()
            refreshShizukuState()
        }
    }

    /**
     * Refreshes both flags first, so the answer reflects a fresh binder ping; true is the case in
     * which resolveBackend picks SHIZUKU.
     */
    fun isShizukuAvailable(): Boolean {
        synchronized(lock) {
            refreshShizukuState()
            return binderAlive && permissionGranted
        }
    }

    /**
     * Returns the value cached by the last bind, so it stays false until bind has run.
     */
    fun isShizukuInstalled(): Boolean = shizukuInstalled

    fun isBinderAlive(): Boolean {
        refreshShizukuState()
        return binderAlive
    }

    fun applyUltimateBoost(): Boolean = applyProfile("ultimate")

    /**
     * The profile only changes pointer speed: "touch" in any letter case gives 6, and any other
     * name, including "ultimate", gives 7. Returns true when at least one write succeeded.
     */
    fun applyProfile(profile: String): Boolean {
        synchronized(lock) {
            val context = appContext ?: run {
                lastBackend = "none"
                lastMessage = "Context chưa sẵn sàng"
                return false
            }
            // May start a Shizuku permission request without waiting for it; this call then falls
            // back to root or NONE.
            val backend = resolveBackend(requestPermissionIfNeeded = true)
            if (backend == Backend.NONE) {
                lastBackend = "none"
                // Separates a pending permission request from having no privileged backend at all,
                // to choose the message.
                lastMessage = if (isBinderAlive() && !permissionGranted) {
                    "Đã yêu cầu quyền Shizuku, hãy cấp quyền rồi thử lại"
                } else {
                    "Không có backend đặc quyền (Shizuku/root)"
                }
                return false
            }

            // Existing backups are loaded before any write and never replaced, so applying twice
            // keeps the values from before the first apply rather than boosted ones.
            val settingBackups = loadMap(context, KEY_SETTING_BACKUPS)
            val sysfsBackups = loadMap(context, KEY_SYSFS_BACKUPS)
            val governorBackups = loadMap(context, KEY_GOVERNOR_BACKUPS)
            val normalized = profile.lowercase(Locale.ROOT)

            val pointerSpeed = when (normalized) {
                "touch" -> 6
                else -> 7
            }

            // Each call adds 1 or 0, so settingWrites ranges from 0 to 3.
            val settingWrites = buildList {
                add(backupAndWriteSetting(backend, settingBackups, "system", "pointer_speed", pointerSpeed.toString()))
                add(backupAndWriteSetting(backend, settingBackups, "secure", "long_press_timeout", "200"))
                add(backupAndWriteSetting(backend, settingBackups, "secure", "multi_press_timeout", "120"))
            }.sum()

            val discoveredTouchFiles = discoverTouchFiles(backend)
            val touchWrites = discoveredTouchFiles.count { path ->
                val current = readFile(backend, path)
                // A file whose read fails is still written but gets no backup, so restoreDefaults
                // cannot write it back.
                if (current != null && !sysfsBackups.has(path)) {
                    sysfsBackups.put(path, current)
                }
                // Counts only the files where some candidate value was written and passed
                // verification.
                tryTouchWrite(backend, path)
            }

            val discoveredGovernorFiles = discoverGovernorFiles(backend)
            val governorWrites = discoveredGovernorFiles.count { path ->
                val current = readFile(backend, path)
                if (current != null && !governorBackups.has(path)) {
                    governorBackups.put(path, current)
                }
                tryGovernorPerformance(backend, path)
            }

            // Backups are saved even when every write failed, so values read in this run stay
            // available to restoreDefaults.
            saveMap(context, KEY_SETTING_BACKUPS, settingBackups)
            saveMap(context, KEY_SYSFS_BACKUPS, sysfsBackups)
            saveMap(context, KEY_GOVERNOR_BACKUPS, governorBackups)

            lastBackend = backend.name.lowercase(Locale.ROOT)
            lastSettingWrites = settingWrites
            lastTouchFileCount = discoveredTouchFiles.size
            lastTouchWrites = touchWrites
            lastGovernorWrites = governorWrites
            // For example, three settings, two of five touch files and eight governors give
            // settings=3, touch=2/5, governors=8.
            lastMessage = "Áp dụng qua ${lastBackend}: settings=$settingWrites, touch=$touchWrites/${discoveredTouchFiles.size}, governors=$governorWrites"
            // False only when no setting, touch file or governor write succeeded.
            return settingWrites + touchWrites + governorWrites > 0
        }
    }

    /**
     * Never requests Shizuku permission, so it works only with an already granted Shizuku binder
     * or with root.
     */
    fun restoreDefaults(): Boolean {
        synchronized(lock) {
            val context = appContext ?: return false
            val backend = resolveBackend(requestPermissionIfNeeded = false)
            if (backend == Backend.NONE) {
                lastBackend = "none"
                lastMessage = "Không có backend đặc quyền để khôi phục"
                return false
            }

            val settingBackups = loadMap(context, KEY_SETTING_BACKUPS)
            val sysfsBackups = loadMap(context, KEY_SYSFS_BACKUPS)
            val governorBackups = loadMap(context, KEY_GOVERNOR_BACKUPS)
            var restored = 0

            // The keys are copied into a list first, so remove inside the loop does not alter the
            // key set being iterated.
            settingBackups.keys().asSequence().toList().forEach { composite ->
                val value = settingBackups.optString(composite, MISSING_SENTINEL)
                // "secure:long_press_timeout" splits into "secure" and "long_press_timeout"; limit
                // 2 keeps later colons in the key, and an entry without a colon is left in the
                // map.
                val parts = composite.split(':', limit = 2)
                if (parts.size == 2) {
                    val ok = if (value == MISSING_SENTINEL) {
                        exec(backend, "settings delete ${parts[0]} ${parts[1]}").ok
                    } else {
                        exec(backend, "settings put ${parts[0]} ${parts[1]} ${shellQuote(value)}").ok
                    }
                    if (ok) {
                        restored += 1
                        settingBackups.remove(composite)
                    }
                }
            }

            sysfsBackups.keys().asSequence().toList().forEach { path ->
                val value = sysfsBackups.optString(path, "")
                if (writeFile(backend, path, value)) {
                    restored += 1
                    sysfsBackups.remove(path)
                }
            }

            governorBackups.keys().asSequence().toList().forEach { path ->
                val value = governorBackups.optString(path, "")
                if (writeFile(backend, path, value)) {
                    restored += 1
                    governorBackups.remove(path)
                }
            }

            // Only restored values leave the backups; those whose writes failed are kept, so a
            // later restore, e.g. on a backend that can write them, retries them.
            saveMap(context, KEY_SETTING_BACKUPS, settingBackups)
            saveMap(context, KEY_SYSFS_BACKUPS, sysfsBackups)
            saveMap(context, KEY_GOVERNOR_BACKUPS, governorBackups)

            // Counters are cleared so statusJson no longer reports counts from the last apply.
            lastBackend = backend.name.lowercase(Locale.ROOT)
            lastSettingWrites = 0
            lastTouchFileCount = 0
            lastTouchWrites = 0
            lastGovernorWrites = 0
            lastMessage = "Đã khôi phục $restored giá trị qua $lastBackend"
            return restored > 0
        }
    }

    /**
     * Clamps to -7..7, so 10 becomes 7 and -9 becomes -7; no backup is taken here, so
     * restoreDefaults reverts pointer_speed only if applyProfile backed it up before.
     */
    fun applyPointerSpeed(value: Int): ShellResult {
        synchronized(lock) {
            val backend = resolveBackend(requestPermissionIfNeeded = true)
            if (backend == Backend.NONE) {
                return ShellResult(
                    ok = false,
                    stderr = if (isBinderAlive() && !permissionGranted) {
                        "Đã yêu cầu quyền Shizuku"
                    } else {
                        "Không có backend đặc quyền"
                    },
                )
            }
            val result = exec(backend, "settings put system pointer_speed ${value.coerceIn(-7, 7)}")
            if (result.ok) {
                lastBackend = backend.name.lowercase(Locale.ROOT)
                lastMessage = "pointer_speed=${value.coerceIn(-7, 7)} qua $lastBackend"
            }
            return result
        }
    }

    /**
     * hasRootAccess starts a su process on every call, and the flags are read without the lock.
     */
    fun statusJson(): String {
        return JSONObject()
            .put("backend", lastBackend)
            .put("message", lastMessage)
            .put("shizukuInstalled", shizukuInstalled)
            .put("binderAlive", binderAlive)
            .put("permissionGranted", permissionGranted)
            .put("rootAvailable", hasRootAccess())
            .put("touchFileCount", lastTouchFileCount)
            .put("touchWrites", lastTouchWrites)
            .put("governorWrites", lastGovernorWrites)
            .put("settingWrites", lastSettingWrites)
            .toString()
    }

    /**
     * Backs up only the first time a setting is touched, storing MISSING_SENTINEL when no value
     * can be read, and returns 1 or 0 so callers can add up successes.
     */
    private fun backupAndWriteSetting(
        backend: Backend,
        backup: JSONObject,
        namespace: String,
        key: String,
        newValue: String,
    ): Int {
        val composite = "$namespace:$key"
        if (!backup.has(composite)) {
            val current = readSetting(backend, namespace, key)
            backup.put(composite, current ?: MISSING_SENTINEL)
        }
        // Quoting keeps a value with spaces or quotes as one shell argument.
        return if (exec(backend, "settings put $namespace $key ${shellQuote(newValue)}").ok) 1 else 0
    }

    /**
     * settings get prints "null" for an absent key; blank output, "null" and a failed command all
     * give null, which the caller stores as MISSING_SENTINEL.
     */
    private fun readSetting(
        backend: Backend,
        namespace: String,
        key: String,
    ): String? {
        val result = exec(backend, "settings get $namespace $key")
        if (!result.ok) return null
        val text = result.stdout.trim()
        return when {
            text.isBlank() -> null
            text == "null" -> null
            else -> text
        }
    }

    /**
     * Chooses candidates by substring of the whole lowercased path, so directory names can decide
     * the branch, and the first matching branch wins: "high_sensitivity_mode" takes the first
     * list, not the "sensitivity" one, and ".../report_rate" tries 480 first.
     */
    private fun tryTouchWrite(
        backend: Backend,
        path: String,
    ): Boolean {
        val lower = path.lowercase()
        val candidates = when {
            lower.contains("glove_mode") ||
                lower.contains("high_sensitivity") ||
                lower.contains("game_mode") ||
                lower.contains("charger_mode") -> listOf("1", "2")

            lower.contains("report_rate") ||
                lower.contains("polling_rate") ||
                lower.contains("sample_rate") ||
                lower.contains("scan_rate") -> listOf("480", "360", "300", "240", "180", "144", "120")

            lower.contains("sensitivity") ||
                lower.contains("gain") ||
                lower.contains("boost") -> listOf("255", "200", "128", "64", "32", "16", "8", "4", "2", "1")

            lower.contains("threshold") ||
                lower.contains("filter") ||
                lower.contains("jitter") ||
                lower.contains("edge") ||
                lower.contains("debounce") ||
                lower.contains("smooth") -> listOf("0", "1", "2", "3")

            else -> listOf("1")
        }
        return tryWriteCandidates(backend, path, candidates)
    }

    private fun tryGovernorPerformance(
        backend: Backend,
        path: String,
    ): Boolean = tryWriteCandidates(backend, path, listOf("performance"))

    /**
     * Stops at the first candidate that is written and then reads back equal after trimming; if
     * the driver accepts "480" but reads "240", "360" is tried next. A read failure after a
     * successful write also counts as success.
     */
    private fun tryWriteCandidates(
        backend: Backend,
        path: String,
        values: List<String>,
    ): Boolean {
        values.forEach { candidate ->
            if (writeFile(backend, path, candidate)) {
                val verified = readFile(backend, path)
                if (verified == null || verified.trim() == candidate.trim()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * `${'$'}` emits a literal dollar sign, so the shell expands the variables; a device is
     * searched only when its lowercased name contains one of the listed substrings.
     */
    private fun discoverTouchFiles(backend: Backend): List<String> {
        // `${'$'}` emits a literal dollar sign so the shell, not Kotlin, expands $d and $n. `||
        // true` keeps a grep with no match from failing the whole loop's exit status. -H follows
        // $d and $d/device, which are symlinks to the device folders, but no links below them.
        val script = """
            for d in /sys/class/input/input*; do
              [ -d "${'$'}d" ] || continue
              n=$(cat "${'$'}d/name" 2>/dev/null | tr '[:upper:]' '[:lower:]')
              case "${'$'}n" in
                *touch*|*goodix*|*synaptics*|*fts*|*focaltech*|*elan*|*sec_touch*|*atmel*)
                  find -H "${'$'}d" "${'$'}d/device" -maxdepth 5 -type f 2>/dev/null | \
                    grep -Ei '/(sensitivity|touch_sensitivity|gain|boost|boost_level|threshold|move_threshold|touch_threshold|filter|filter_strength|jitter_filter|edge_filter|debounce|debounce_ms|report_rate|report_rate_hz|polling_rate|sample_rate|sample_rate_hz|scan_rate|glove_mode|game_mode|high_sensitivity_mode|charger_mode|smooth_level|smoothness)$' || true
                  ;;
              esac
            done | sort -u
        """.trimIndent()
        // stdout is parsed whatever the exit status; a backend error leaves it empty, giving an
        // empty list.
        return exec(backend, script).stdout
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
    }

    private fun discoverGovernorFiles(backend: Backend): List<String> {
        // Each CPU policy exposes its own scaling_governor, in cpuN/cpufreq on older kernels and in
        // cpufreq/policyN on newer ones, where cpuN/cpufreq is a symlink that find does not follow.
        // sort -u removes paths listed more than once.
        val script = "find /sys/devices/system/cpu -path '*/cpufreq/*scaling_governor' -type f 2>/dev/null | sort -u"
        return exec(backend, script).stdout
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
    }

    /**
     * Returns stdout already trimmed by exec, or null on a non-zero exit such as a missing file or
     * denied read.
     */
    private fun readFile(
        backend: Backend,
        path: String,
    ): String? {
        val result = exec(backend, "cat ${shellQuote(path)}")
        return if (result.ok) result.stdout else null
    }

    /**
     * printf %s writes the value with no added newline; the result is ok only when the shell,
     * including the redirect, exits 0.
     */
    private fun writeFile(
        backend: Backend,
        path: String,
        value: String,
    ): Boolean = exec(backend, "printf %s ${shellQuote(value)} > ${shellQuote(path)}").ok

    /**
     * Order is Shizuku with granted permission, then root, then NONE; a permission granted later
     * takes effect on the next call.
     */
    private fun resolveBackend(requestPermissionIfNeeded: Boolean): Backend {
        refreshShizukuState()
        if (binderAlive) {
            if (permissionGranted) return Backend.SHIZUKU
            if (requestPermissionIfNeeded) {
                runCatching {
                    Shizuku.requestPermission(REQUEST_CODE)
                    lastMessage = "Đang yêu cầu quyền Shizuku"
                }.onFailure {
                    Log.w(TAG, "requestPermission failed", it)
                }
            }
        }
        // Runs su on each resolution, since root availability is not cached.
        return if (hasRootAccess()) Backend.ROOT else Backend.NONE
    }

    private fun exec(
        backend: Backend,
        command: String,
    ): ShellResult {
        return when (backend) {
            Backend.SHIZUKU -> execShizuku(command)
            Backend.ROOT -> execRoot(command)
            Backend.NONE -> ShellResult(ok = false, stderr = "No backend")
        }
    }

    // Shizuku.newProcess is not public, so it is reached through reflection.
    private fun execShizuku(command: String): ShellResult = runCatching {
        // Looked up on every call; the command goes in as the first array argument and the two
        // remaining parameters are passed null.
        val method = Shizuku::class.java.getDeclaredMethod(
            "newProcess",
            Array<String>::class.java,
            Array<String>::class.java,
            String::class.java,
        )
        method.isAccessible = true
        val process = method.invoke(null, arrayOf("sh", "-c", command), null, null) as Process
        // Both streams are read to their end before waitFor, so the exit code is taken after all
        // output has been collected.
        val stdout = process.inputStream.bufferedReader().use { it.readText() }
        val stderr = process.errorStream.bufferedReader().use { it.readText() }
        val code = process.waitFor()
        ShellResult(
            ok = code == 0,
            stdout = stdout.trim(),
            stderr = stderr.trim(),
            exitCode = code,
            method = "shizuku",
        )
    }.getOrElse {
        // Any exception, including a failed lookup or cast, becomes a failed ShellResult instead
        // of propagating to the caller.
        ShellResult(ok = false, stderr = it.message ?: "Shizuku exec failed", method = "shizuku")
    }

    private fun execRoot(command: String): ShellResult = runCatching {
        // The whole script is one argument to su -c, so multi-line scripts and pipes run in a
        // single shell.
        val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
        val stdout = process.inputStream.bufferedReader().use { it.readText() }
        val stderr = process.errorStream.bufferedReader().use { it.readText() }
        val code = process.waitFor()
        ShellResult(
            ok = code == 0,
            stdout = stdout.trim(),
            stderr = stderr.trim(),
            exitCode = code,
            method = "root",
        )
    }.getOrElse {
        ShellResult(ok = false, stderr = it.message ?: "root exec failed", method = "root")
    }

    /**
     * A ping that fails or throws sets both flags false; permission is only checked while the
     * binder answers.
     */
    private fun refreshShizukuState() {
        binderAlive = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        permissionGranted = if (binderAlive) {
            runCatching { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }.getOrDefault(false)
        } else {
            false
        }
    }

    private fun registerShizukuListenersIfNeeded() {
        if (listenersRegistered) return
        runCatching {
            // Being sticky, this listener also fires at once when the binder has already been
            // received.
            Shizuku.addBinderReceivedListenerSticky {
                binderAlive = true
                permissionGranted = runCatching {
                    Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
                }.getOrDefault(false)
            }
            Shizuku.addBinderDeadListener {
                binderAlive = false
                permissionGranted = false
            }
            // Updates permissionGranted from the user's answer, which resolveBackend reads on its
            // next call.
            Shizuku.addRequestPermissionResultListener { requestCode, grantResult ->
                if (requestCode == REQUEST_CODE) {
                    permissionGranted = grantResult == PackageManager.PERMISSION_GRANTED
                    lastMessage = if (permissionGranted) {
                        "Quyền Shizuku đã được cấp"
                    } else {
                        "Quyền Shizuku bị từ chối"
                    }
                }
            }
            listenersRegistered = true
        }.onFailure {
            Log.w(TAG, "register listeners failed", it)
        }
    }

    /**
     * Needs both exit code 0 and "uid=0" in the output of id, so a su that runs the command as
     * another user does not count.
     */
    private fun hasRootAccess(): Boolean {
        val result = execRoot("id")
        return result.ok && result.stdout.contains("uid=0")
    }

    /**
     * A missing, blank or unparsable entry gives an empty object; that empty object replaces the
     * stored entry at the next saveMap.
     */
    private fun loadMap(
        context: Context,
        key: String,
    ): JSONObject {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
        return if (raw.isNullOrBlank()) {
            JSONObject()
        } else {
            runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        }
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so the
     * next loadMap sees the new map.
     */
    private fun saveMap(
        context: Context,
        key: String,
        json: JSONObject,
    ) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(key, json.toString())
            .apply()
    }

    /**
     * Wraps in single quotes and turns each quote into '"'"', so it's becomes 'it'"'"'s'.
     */
    private fun shellQuote(value: String): String = "'${value.replace("'", "'\"'\"'")}'"

    /**
     * getPackageInfo throws when the package is not found, which runCatching turns into false.
     */
    private fun isPackageInstalled(
        context: Context,
        packageName: String,
    ): Boolean {
        return runCatching {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        }.getOrDefault(false)
    }
}

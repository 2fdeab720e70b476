/*
 * Tunes touch input on an Android device by running shell commands through Shizuku: settings are
 * read and written with the `settings` tool, and sysfs/procfs files with `test`, `cat` and
 * `printf`. The public entry points init, apply and restore first check that Shizuku is reachable
 * and granted. Before any write they snapshot current values into originalValues, so restore can
 * write them back later. Every read and write goes through runShizukuCommand, which starts a
 * process by reflection, drains its output on background threads and enforces a timeout. Candidate
 * files are found by probing input0 to input20 for devices whose name mentions touch or digitizer,
 * and each write is checked by reading the value back.
 */
package com.nornerex.app

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.io.Closeable
import java.io.InputStream
import java.util.Locale
import rikka.shizuku.Shizuku

/**
 * TouchSensitivityEnhancer là engine cảm ứng cho DTH Boost.
 *
 * - Dùng Shizuku để đọc/ghi setting và sysfs.
 * - API đầu vào: init(context), apply(mode, context), restore(context).
 * - Có backup/restore cho settings + sysfs được quản lý.
 * - Có kiểm tra capability trước khi ghi.
 */
object TouchSensitivityEnhancer {

    private const val TAG = "TouchEnhancer"

    private const val REQUEST_CODE_SHIZUKU = 0
    /**
     * Each shell command waits at most 5 seconds. Discovery probes many paths with one command
     * each, so a full scan can run dozens of commands.
     */
    private const val COMMAND_TIMEOUT_MS = 5_000L

    /**
     * Pointer speed for balance mode; game mode uses GAME_POINTER_SPEED, and setPointerSpeed
     * clamps both to -7..7.
     */
    private const val DEFAULT_POINTER_SPEED = 0
    private const val GAME_POINTER_SPEED = 1

    /**
     * Hard cap for any sampling-rate target, even when a nearby max file reports more: a reported
     * max of 1000 is capped to 500.
     */
    private const val DEFAULT_SAFE_MAX_SAMPLING_RATE = 500
    /**
     * Inclusive range, so 21 input indexes are probed on every discovery pass.
     */
    private val INPUT_RANGE = 0..20

    /**
     * Templates where findInputTemplateFiles replaces %d with a touch input index; each path that
     * exists becomes a managed file.
     */
    private val TOUCH_DEVICE_PATHS = listOf(
        "/sys/class/input/input%d/device/device/device/sampling_rate",
        "/sys/class/input/input%d/device/sampling_rate",
        "/sys/class/input/input%d/polling_rate",
        "/sys/devices/virtual/input/input%d/sampling_frequency"
    )

    private val TOUCH_SLOP_PATHS = listOf(
        "/sys/class/input/input%d/device/touch_slop",
        "/sys/devices/virtual/input/input%d/touch_slop"
    )

    private val TOUCH_FILTER_PATHS = listOf(
        "/sys/class/input/input%d/device/filter_level",
        "/sys/devices/virtual/input/input%d/filter_enable"
    )

    private val MULTI_TOUCH_PATHS = listOf(
        "/sys/class/input/input%d/device/max_slots"
    )

    /**
     * Global procfs paths not tied to an input index; they are used only when test -f succeeds.
     */
    private val GLOBAL_TOUCH_SLOP_PATHS = listOf(
        "/proc/touchpanel/touch_slop"
    )

    private val GLOBAL_TOUCH_FILTER_PATHS = listOf(
        "/proc/touchpanel/filter_level"
    )

    private val GLOBAL_MULTI_TOUCH_PATHS = listOf(
        "/proc/touchpanel/max_slots"
    )

    /**
     * Keys are either "settings:<namespace>:<key>" or an absolute file path, and restore
     * dispatches on that format. Insertion order is kept, so restore writes back in save order.
     * putOriginalIfAbsent keeps the first value seen, so later snapshots never overwrite an
     * original with a tuned value.
     */
    private val originalValues = LinkedHashMap<String, String>()

    /**
     * Khởi tạo engine. Trả true nếu Shizuku đã sẵn sàng và backup các giá trị gốc.
     */
    fun init(context: Context): Boolean {
        return try {
            // A missing permission triggers a request but this call still returns false; init has
            // to be called again after the user grants it.
            if (!ensureShizukuReady(requestPermissionIfMissing = true)) {
                false
            } else {
                // saveOriginalValues catches its own errors, so init can return true with a
                // partial or empty snapshot.
                saveOriginalValues()
                Log.i(TAG, "Module đã khởi tạo. Đã lưu ${originalValues.size} giá trị gốc.")
                true
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Lỗi khởi tạo", t)
            false
        }
    }

    /**
     * Áp dụng mode: game, balance, restore/default.
     * Trả về số thay đổi thành công.
     */
    fun apply(mode: String, context: Context): Int {
        return try {
            if (!ensureShizukuReady(requestPermissionIfMissing = true)) return 0
            // Lazy snapshot for callers that skipped init. It runs before any mode writes, so the
            // backup holds pre-change values.
            if (originalValues.isEmpty()) saveOriginalValues()

            // Locale.US keeps case folding independent of the device locale, so "GAME" still
            // matches "game".
            when (mode.lowercase(Locale.US)) {
                "game" -> applyGameMode()
                "balance" -> applyBalanceMode()
                "restore", "default" -> restore(context)
                else -> {
                    Log.w(TAG, "Mode không hợp lệ: $mode")
                    0
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Lỗi khi áp dụng mode=$mode", t)
            0
        }
    }

    /**
     * Khôi phục các giá trị gốc đã lưu.
     */
    fun restore(context: Context): Int {
        return try {
            // Unlike init and apply, restore never pops a permission request.
            if (!ensureShizukuReady(requestPermissionIfMissing = false)) return 0
            if (originalValues.isEmpty()) {
                Log.i(TAG, "Không có giá trị gốc nào để khôi phục.")
                return 0
            }

            var restored = 0
            // Iterates over a copy, and the map is not cleared afterwards, so originals stay
            // available for later apply and restore calls.
            originalValues.toMap().forEach { (key, originalValue) ->
                val ok = when {
                    // Only these two exact settings keys are recognised; any other non-path key
                    // falls into the else branch and is counted as failed.
                    key == "settings:system:pointer_speed" -> restoreSetting("system", "pointer_speed", originalValue)
                    key == "settings:secure:long_press_timeout" -> restoreSetting("secure", "long_press_timeout", originalValue)
                    // File originals are written back verbatim, and writeSystemFile verifies each
                    // write by reading it back.
                    key.startsWith("/") -> writeSystemFile(key, originalValue)
                    else -> {
                        Log.w(TAG, "Bỏ qua key khôi phục không xác định: $key")
                        false
                    }
                }
                if (ok) {
                    restored++
                    Log.d(TAG, "Đã khôi phục $key -> $originalValue")
                }
            }

            // The denominator counts every saved entry, including those that failed to restore.
            Log.i(TAG, "Đã khôi phục $restored/${originalValues.size} mục.")
            restored
        } catch (t: Throwable) {
            Log.e(TAG, "Lỗi khi khôi phục", t)
            0
        }
    }

    /**
     * Kiểm tra khả năng tối ưu trên máy hiện tại.
     */
    fun checkCapabilities(): Map<String, Boolean> {
        // Every capability starts false in a fixed order. If Shizuku is not ready or anything
        // throws, the caller gets whatever has been filled in so far.
        val caps = linkedMapOf(
            "shizuku" to false,
            "touch_input_detected" to false,
            "pointer_speed" to false,
            "long_press_timeout" to false,
            "sampling_rate" to false,
            "touch_slop" to false,
            "touch_filter" to false,
            "multi_touch" to false,
            "multi_touch_optimization" to false
        )

        return try {
            if (!ensureShizukuReady(requestPermissionIfMissing = false)) return caps
            val touchInputs = getTouchInputIndexes()
            caps["shizuku"] = true
            caps["touch_input_detected"] = touchInputs.isNotEmpty()
            caps["pointer_speed"] = readSettingRaw("system", "pointer_speed") != null
            caps["long_press_timeout"] = readSettingRaw("secure", "long_press_timeout") != null
            // Counts only when a writable file also yields a target, which is exactly when
            // applySamplingRate would attempt a write.
            caps["sampling_rate"] = findSamplingRateFiles().any { fileWritable(it) && determineSamplingRateTarget(it, aggressive = true) != null }
            caps["touch_slop"] = findTouchSlopFiles().any { fileWritable(it) }
            caps["touch_filter"] = findTouchFilterFiles().any { fileWritable(it) }
            // True when a max_slots file exists or when getevent output shows multi-touch axes.
            caps["multi_touch"] = isMultiTouchSupported()
            caps["multi_touch_optimization"] = findMultiTouchFiles().any { fileWritable(it) }
            caps
        } catch (t: Throwable) {
            Log.e(TAG, "Lỗi khi kiểm tra capabilities", t)
            caps
        }
    }

    /**
     * Lấy thông tin chẩn đoán thiết bị cảm ứng.
     */
    fun getTouchDeviceInfo(): Map<String, String> {
        // Keys include "touch_inputs", "input<N>.name" and "sampling_rate:<path>"; every value is
        // a string.
        val info = linkedMapOf<String, String>()
        return try {
            if (!ensureShizukuReady(requestPermissionIfMissing = false)) {
                info["shizuku"] = "not_ready_or_permission_denied"
                return info
            }

            val touchInputs = getTouchInputIndexes()
            info["touch_inputs"] = touchInputs.joinToString(prefix = "[", postfix = "]")
            touchInputs.forEach { index ->
                val name = readSystemFile(inputNamePath(index)) ?: return@forEach
                info["input$index.name"] = name
            }

            findSamplingRateFiles().forEach { path ->
                val value = readSystemFile(path)
                if (value != null) info["sampling_rate:$path"] = value
            }

            // `getevent -p` lists input devices and their axes; the output is used both for the
            // multi-touch flag and for the summary.
            val getevent = runShizukuCommand(arrayOf("getevent", "-p"), COMMAND_TIMEOUT_MS)
            info["getevent_available"] = getevent.success.toString()
            if (getevent.success) {
                info["multi_touch"] = hasAbsMultiTouch(getevent.stdout).toString()
                info["getevent_touch_summary"] = summarizeGetevent(getevent.stdout)
            } else {
                info["multi_touch"] = "false"
                if (getevent.stderr.isNotBlank()) info["getevent_error"] = getevent.stderr.trim()
            }
            info
        } catch (t: Throwable) {
            Log.e(TAG, "Không thể lấy thông tin thiết bị cảm ứng", t)
            info
        }
    }

    /**
     * Each step adds 1 only on a verified write, and the sampling-rate step adds one per file
     * written. If an exception is thrown, the partial count is returned.
     */
    private fun applyGameMode(): Int {
        var count = 0
        return try {
            count = applySamplingRate(aggressive = true)
            count += if (setPointerSpeed(GAME_POINTER_SPEED)) 1 else 0
            // Sets long_press_timeout to 250 ms.
            count += if (setLongPressTimeout(250)) 1 else 0
            // 8 px, written only to the first writable slop file.
            count += if (setTouchSlop(8)) 1 else 0
            count += if (disableTouchFilter()) 1 else 0
            count += if (optimizeMultiTouch()) 1 else 0
            Log.i(TAG, "Game mode áp dụng thành công $count thay đổi.")
            count
        } catch (t: Throwable) {
            Log.e(TAG, "Lỗi trong Game mode", t)
            count
        }
    }

    /**
     * Writes only sampling rate, pointer speed and long-press timeout; slop, filter and slot files
     * keep whatever values they last had.
     */
    private fun applyBalanceMode(): Int {
        var count = 0
        return try {
            count = applySamplingRate(aggressive = false)
            count += if (setPointerSpeed(DEFAULT_POINTER_SPEED)) 1 else 0
            count += if (setLongPressTimeout(300)) 1 else 0
            Log.i(TAG, "Balance mode áp dụng thành công $count thay đổi.")
            count
        } catch (t: Throwable) {
            Log.e(TAG, "Lỗi trong Balance mode", t)
            count
        }
    }

    /**
     * An absent setting is recorded as the string "null", so restore deletes it rather than
     * writing a value. Files are backed up only when they can be read.
     */
    private fun saveOriginalValues() {
        try {
            readSettingRaw("system", "pointer_speed")?.let {
                putOriginalIfAbsent("settings:system:pointer_speed", it)
            }
            readSettingRaw("secure", "long_press_timeout")?.let {
                putOriginalIfAbsent("settings:secure:long_press_timeout", it)
            }
            findAllManagedFiles().forEach { path ->
                readSystemFile(path)?.let { putOriginalIfAbsent(path, it) }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Lỗi khi lưu giá trị gốc", t)
        }
    }

    /**
     * The first value wins, so a second snapshot taken after a mode was applied cannot replace the
     * true original.
     */
    private fun putOriginalIfAbsent(key: String, value: String) {
        if (!originalValues.containsKey(key)) {
            originalValues[key] = value
        }
    }

    private fun setPointerSpeed(speed: Int): Boolean {
        val safeSpeed = speed.coerceIn(-7, 7)
        return putSetting("system", "pointer_speed", safeSpeed.toString())
    }

    private fun setLongPressTimeout(timeoutMs: Int): Boolean {
        return putSetting("secure", "long_press_timeout", timeoutMs.toString())
    }

    /**
     * Writes every discovered sampling-rate file that has a target and returns the number of
     * verified writes.
     */
    private fun applySamplingRate(aggressive: Boolean): Int {
        var count = 0
        findSamplingRateFiles().forEach { path ->
            val target = determineSamplingRateTarget(path, aggressive)
            if (target == null) {
                Log.d(TAG, "Bỏ qua sampling rate cho $path vì không xác định được target an toàn.")
                return@forEach
            }
            if (writeSystemFile(path, target.toString())) {
                count++
                Log.d(TAG, "Đã đặt sampling rate: $path -> $target")
            }
        }
        return count
    }

    /**
     * Example: current 120 with a max file of 240 gives maxAllowed min(240,500)=240, and the first
     * candidate above 120 is 125. Current 240 with no max file gives maxAllowed 500, and both
     * lists then pick 250.
     */
    private fun determineSamplingRateTarget(path: String, aggressive: Boolean): Int? {
        val current = readSystemFile(path)?.toIntOrNullSafe()
        val maxCandidate = readMaxSamplingRateNear(path)

        // Without a readable current value or a max, there is nothing to base a target on.
        if (current == null && maxCandidate == null) return null

        // readMaxSamplingRateNear only returns 1..2000, so maxAllowed always lands in 1..500.
        val maxAllowed = minOf(maxCandidate ?: DEFAULT_SAFE_MAX_SAMPLING_RATE, DEFAULT_SAFE_MAX_SAMPLING_RATE).coerceAtLeast(1)

        // Current rate unreadable but a max is known: jump straight to the cap.
        if (current == null) return maxAllowed
        // Current values outside 1..2000 are treated as unreliable and the file is skipped.
        if (current <= 0 || current > 2000) return null
        // Never lowers a rate that is already at or above the cap.
        if (maxAllowed <= current) return null

        val candidates = if (aggressive) {
            listOf(125, 144, 160, 180, 200, 240, 250, 300, 360, 480, 500)
        } else {
            listOf(125, 144, 160, 180, 200, 240, 250)
        }

        // Picks the smallest step above current that fits under the cap; if none fits, uses the
        // cap itself when it is still above current.
        return candidates.firstOrNull { it > current && it <= maxAllowed } ?: maxAllowed.takeIf { it > current }
    }

    private fun readMaxSamplingRateNear(path: String): Int? {
        // A path with no slash yields "", which the blank check rejects.
        val dir = path.substringBeforeLast('/', missingDelimiterValue = "")
        if (dir.isBlank()) return null
        val candidates = listOf(
            "$dir/max_sampling_rate",
            "$dir/sampling_rate_max",
            "$dir/max_polling_rate",
            "$dir/max_sampling_frequency"
        )
        // Checks names in list order and returns the first existing file whose value parses into
        // 1..2000; unparsable or out-of-range files are passed over.
        return candidates.asSequence()
            .filter { fileExists(it) }
            .mapNotNull { readSystemFile(it)?.toIntOrNullSafe() }
            .firstOrNull { it in 1..2000 }
    }

    private fun setTouchSlop(slopPx: Int): Boolean {
        // Clamps to 1..64 before writing.
        val value = slopPx.coerceIn(1, 64).toString()
        val target = findTouchSlopFiles().firstOrNull { fileWritable(it) }
        if (target == null) {
            Log.d(TAG, "Thiết bị không hỗ trợ touch_slop có thể ghi.")
            return false
        }
        return writeSystemFile(target, value)
    }

    private fun disableTouchFilter(): Boolean {
        val target = findTouchFilterFiles().firstOrNull { fileWritable(it) }
        if (target == null) {
            Log.d(TAG, "Thiết bị không hỗ trợ touch_filter có thể ghi.")
            return false
        }
        // Writes "0" to whichever comes first, filter_level or filter_enable.
        return writeSystemFile(target, "0")
    }

    private fun optimizeMultiTouch(): Boolean {
        if (!isMultiTouchSupported()) {
            Log.d(TAG, "Thiết bị không báo hỗ trợ multi-touch.")
            return false
        }
        val target = findMultiTouchFiles().firstOrNull { fileWritable(it) } ?: run {
            Log.d(TAG, "Không tìm thấy file multi-touch có thể ghi.")
            return false
        }
        // Raises the slot count to 10 only when the current value is readable and below 10. A
        // value already at 10 or more, or an unreadable one, returns false and is not counted.
        val current = readSystemFile(target)?.toIntOrNullSafe()
        if (current != null && current < 10) {
            return writeSystemFile(target, "10")
        }
        return false
    }

    private fun readSettingRaw(namespace: String, key: String): String? {
        return try {
            // `settings get` prints "null" for an absent key.
            val result = runShizukuCommand(arrayOf("settings", "get", namespace, key), COMMAND_TIMEOUT_MS)
            if (!result.success) {
                Log.w(TAG, "Không đọc được setting $namespace/$key: ${result.stderr.trim()}")
                null
            } else {
                val value = result.stdout.trim()
                // Blank output is also mapped to "null", so absent and blank settings look the
                // same to restoreSetting and deleteSetting.
                if (value.isBlank()) "null" else value
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Lỗi đọc setting $namespace/$key", t)
            null
        }
    }

    private fun restoreSetting(namespace: String, key: String, originalValue: String): Boolean {
        // A "null" original means the setting did not exist, so it is deleted instead of being
        // written as the literal text.
        return if (originalValue.equals("null", ignoreCase = true)) {
            deleteSetting(namespace, key)
        } else {
            putSetting(namespace, key, originalValue)
        }
    }

    private fun putSetting(namespace: String, key: String, value: String): Boolean {
        return try {
            val result = runShizukuCommand(arrayOf("settings", "put", namespace, key, value), COMMAND_TIMEOUT_MS)
            if (!result.success) {
                Log.w(TAG, "Không ghi được setting $namespace/$key=$value: ${result.stderr.trim()}")
                return false
            }
            // Exact string comparison of the read-back value; any normalisation by the settings
            // tool counts as a failed write.
            val actual = readSettingRaw(namespace, key)
            val ok = actual == value
            if (!ok) {
                Log.w(TAG, "Setting $namespace/$key ghi xong nhưng xác nhận thất bại: expected=$value, actual=$actual")
            }
            ok
        } catch (t: Throwable) {
            Log.w(TAG, "Lỗi ghi setting $namespace/$key=$value", t)
            false
        }
    }

    private fun deleteSetting(namespace: String, key: String): Boolean {
        return try {
            val result = runShizukuCommand(arrayOf("settings", "delete", namespace, key), COMMAND_TIMEOUT_MS)
            if (!result.success) {
                Log.w(TAG, "Không xóa được setting $namespace/$key: ${result.stderr.trim()}")
                return false
            }
            val actual = readSettingRaw(namespace, key)
            // After a delete, `settings get` is expected to print "null".
            val ok = actual.equals("null", ignoreCase = true)
            if (!ok) Log.w(TAG, "Setting $namespace/$key xóa xong nhưng xác nhận thất bại: actual=$actual")
            ok
        } catch (t: Throwable) {
            Log.w(TAG, "Lỗi xóa setting $namespace/$key", t)
            false
        }
    }

    /**
     * Returns trimmed contents, or null for a path that fails the whitelist, a missing file or a
     * failed cat. Each successful read runs two processes.
     */
    private fun readSystemFile(path: String): String? {
        return try {
            if (!isSafeAbsolutePath(path)) {
                Log.w(TAG, "Từ chối đọc path không an toàn: $path")
                return null
            }
            if (!fileExists(path)) return null
            val result = runShizukuCommand(arrayOf("cat", path), COMMAND_TIMEOUT_MS)
            if (!result.success) {
                Log.w(TAG, "Không đọc được $path: ${result.stderr.trim()}")
                null
            } else {
                result.stdout.trim()
            }
        } catch (t: Throwable) {
            Log.w(TAG, "Lỗi đọc file hệ thống: $path", t)
            null
        }
    }

    /**
     * Runs up to five processes per write: test -f, test -w, the write, then another test -f and a
     * cat for verification.
     */
    private fun writeSystemFile(path: String, value: String): Boolean {
        return try {
            if (!isSafeAbsolutePath(path)) {
                Log.w(TAG, "Từ chối ghi path không an toàn: $path")
                return false
            }
            if (!fileExists(path)) {
                Log.w(TAG, "File không tồn tại: $path")
                return false
            }
            if (!fileWritable(path)) {
                Log.w(TAG, "File không ghi được: $path")
                return false
            }

            // printf '%s' writes the value without a trailing newline or escape processing, and
            // shellQuote keeps the value and the path as single literal words.
            val command = "printf '%s' ${shellQuote(value)} > ${shellQuote(path)}"
            val result = runShizukuCommand(arrayOf("sh", "-c", command), COMMAND_TIMEOUT_MS)
            if (!result.success) {
                Log.w(TAG, "Ghi thất bại $path=$value: ${result.stderr.trim()}")
                return false
            }
            val actual = readSystemFile(path)
            // The read-back is trimmed by readSystemFile, so it is compared with the trimmed
            // value.
            val ok = actual == value.trim()
            if (!ok) {
                Log.w(TAG, "Ghi $path xong nhưng xác nhận thất bại: expected=$value, actual=$actual")
            }
            ok
        } catch (t: Throwable) {
            Log.w(TAG, "Lỗi ghi file hệ thống: $path=$value", t)
            false
        }
    }

    private fun fileExists(path: String): Boolean {
        if (!isSafeAbsolutePath(path)) return false
        return runShizukuCommand(arrayOf("sh", "-c", "test -f ${shellQuote(path)}"), COMMAND_TIMEOUT_MS).success
    }

    private fun fileWritable(path: String): Boolean {
        if (!isSafeAbsolutePath(path)) return false
        // test -w is evaluated as the user of the Shizuku-started process, not as the app.
        return runShizukuCommand(arrayOf("sh", "-c", "test -w ${shellQuote(path)}"), COMMAND_TIMEOUT_MS).success
    }

    private fun getTouchInputIndexes(): List<Int> {
        // Results are not cached: every find* call rescans all 21 indexes.
        return INPUT_RANGE.filter { index ->
            val name = readSystemFile(inputNamePath(index)) ?: return@filter false
            isTouchDeviceName(name)
        }
    }

    private fun isTouchDeviceName(name: String): Boolean {
        val lower = name.lowercase(Locale.US)
        // A case-insensitive substring match on "touch" or "digitizer".
        return lower.contains("touch") || lower.contains("digitizer")
    }

    private fun inputNamePath(index: Int): String = "/sys/class/input/input$index/name"

    private fun findSamplingRateFiles(): List<String> {
        return findInputTemplateFiles(TOUCH_DEVICE_PATHS)
    }

    private fun findTouchSlopFiles(): List<String> {
        return findInputTemplateFiles(TOUCH_SLOP_PATHS) + GLOBAL_TOUCH_SLOP_PATHS.filter { fileExists(it) }
    }

    private fun findTouchFilterFiles(): List<String> {
        return findInputTemplateFiles(TOUCH_FILTER_PATHS) + GLOBAL_TOUCH_FILTER_PATHS.filter { fileExists(it) }
    }

    private fun findMultiTouchFiles(): List<String> {
        return findInputTemplateFiles(MULTI_TOUCH_PATHS) + GLOBAL_MULTI_TOUCH_PATHS.filter { fileExists(it) }
    }

    /**
     * The union of all categories, de-duplicated; this is the set saveOriginalValues backs up
     * before any mode writes.
     */
    private fun findAllManagedFiles(): List<String> {
        return (findSamplingRateFiles() + findTouchSlopFiles() + findTouchFilterFiles() + findMultiTouchFiles())
            .distinct()
    }

    private fun findInputTemplateFiles(templates: List<String>): List<String> {
        val touchInputs = getTouchInputIndexes()
        if (touchInputs.isEmpty()) return emptyList()

        val paths = mutableListOf<String>()
        touchInputs.forEach { index ->
            templates.forEach { template ->
                val path = template.replace("%d", index.toString())
                if (fileExists(path)) paths.add(path)
            }
        }
        return paths.distinct()
    }

    private fun isMultiTouchSupported(): Boolean {
        return try {
            // Cheapest check first; getevent runs only when no slot file exists.
            if (findMultiTouchFiles().isNotEmpty()) return true

            val getevent = runShizukuCommand(arrayOf("getevent", "-p"), COMMAND_TIMEOUT_MS)
            getevent.success && hasAbsMultiTouch(getevent.stdout)
        } catch (t: Throwable) {
            Log.w(TAG, "Không thể kiểm tra multi-touch", t)
            false
        }
    }

    private fun hasAbsMultiTouch(geteventOutput: String): Boolean {
        // Multi-touch axes appear in getevent -p output with an ABS_MT prefix.
        return geteventOutput.contains("ABS_MT", ignoreCase = true) ||
            geteventOutput.contains("multitouch", ignoreCase = true)
    }

    private fun summarizeGetevent(geteventOutput: String): String {
        return geteventOutput
            .lineSequence()
            .filter { line ->
                line.contains("add device", ignoreCase = true) ||
                    line.contains("name:", ignoreCase = true) ||
                    line.contains("ABS_MT", ignoreCase = true) ||
                    line.contains("touch", ignoreCase = true)
            }
            .take(40)
            .joinToString(" | ")
            .ifBlank { "Không tìm thấy dấu hiệu touch/multi-touch trong getevent -p." }
    }

    private fun ensureShizukuReady(requestPermissionIfMissing: Boolean): Boolean {
        return try {
            // Checks run in order: binder alive, then not a pre-v11 server, then permission
            // granted.
            if (!Shizuku.pingBinder()) {
                Log.w(TAG, "Shizuku chưa sẵn sàng. Hãy mở/kích hoạt Shizuku trước.")
                false
            } else if (Shizuku.isPreV11()) {
                Log.w(TAG, "Shizuku pre-v11 không được hỗ trợ.")
                false
            } else if (Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "Ứng dụng chưa được cấp quyền Shizuku.")
                if (requestPermissionIfMissing) {
                    // When a rationale should be shown, the user has denied before, so no new
                    // request is sent.
                    if (Shizuku.shouldShowRequestPermissionRationale()) {
                        Log.w(TAG, "Người dùng đã từ chối quyền Shizuku. Hãy cấp quyền thủ công trong ứng dụng Shizuku.")
                    } else {
                        // The grant arrives asynchronously; this call still returns false.
                        Shizuku.requestPermission(REQUEST_CODE_SHIZUKU)
                        Log.i(TAG, "Đã gửi yêu cầu cấp quyền Shizuku.")
                    }
                }
                false
            } else {
                true
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Không thể kiểm tra quyền/trạng thái Shizuku", t)
            false
        }
    }

    private data class ShellResult(
        val exitCode: Int?,
        val stdout: String,
        val stderr: String,
        val timedOut: Boolean
    ) {
        /**
         * exitCode is null after a timeout or a launch failure, so neither case counts as success.
         */
        val success: Boolean get() = exitCode == 0 && !timedOut
    }

    /**
     * Never throws: failures become a ShellResult with a null exit code and the exception message
     * in stderr.
     */
    private fun runShizukuCommand(command: Array<String>, timeoutMs: Long): ShellResult {
        var process: Process? = null
        return try {
            process = startShizukuProcess(command)
            val outBuilder = StringBuilder()
            val errBuilder = StringBuilder()
            // Both streams are drained concurrently so a process writing a lot of output cannot
            // stall on a full pipe while we wait for it.
            val outThread = readStreamAsync(process.inputStream, outBuilder)
            val errThread = readStreamAsync(process.errorStream, errBuilder)

            // Closing stdin gives any command that reads input an immediate EOF.
            closeQuietly(process.outputStream)
            val waitResult = waitForProcess(process, timeoutMs)
            if (waitResult.second) {
                Log.w(TAG, "Command timeout: ${command.joinToString(" ")}")
                process.destroy()
            }
            // Joins are capped at 500 ms, so output still unread by then is missing from the
            // result.
            outThread.join(500)
            errThread.join(500)

            ShellResult(waitResult.first, outBuilder.toString(), errBuilder.toString(), waitResult.second)
        } catch (t: Throwable) {
            Log.e(TAG, "Lỗi chạy lệnh Shizuku: ${command.joinToString(" ")}", t)
            ShellResult(exitCode = null, stdout = "", stderr = t.message ?: t.javaClass.simpleName, timedOut = false)
        } finally {
            // The process is destroyed on every path, including after a normal exit.
            try { process?.destroy() } catch (_: Throwable) {}
        }
    }

    // Shizuku.newProcess không public nên được gọi qua reflection.
    private fun startShizukuProcess(command: Array<String>): Process {
        // The method is looked up on every command, and null is passed for both trailing
        // arguments.
        val method = Shizuku::class.java.getDeclaredMethod(
            "newProcess",
            Array<String>::class.java,
            Array<String>::class.java,
            String::class.java
        )
        // Required because the member is not public.
        method.isAccessible = true
        return method.invoke(null, command, null, null) as Process
    }

    private fun readStreamAsync(stream: InputStream, output: StringBuilder): Thread {
        val thread = Thread {
            try {
                // Reads to EOF and appends once; if an error occurs, nothing is appended for that
                // stream.
                stream.bufferedReader().use { reader -> output.append(reader.readText()) }
            } catch (t: Throwable) {
                Log.w(TAG, "Lỗi đọc stream tiến trình", t)
            }
        }
        thread.name = "TouchEnhancer-stream-reader"
        thread.start()
        return thread
    }

    /**
     * waitFor runs on its own thread so that join(timeoutMs) can bound it. The result pairs the
     * exit code with a timed-out flag.
     */
    private fun waitForProcess(process: Process, timeoutMs: Long): Pair<Int?, Boolean> {
        var result: Int? = null
        var error: Throwable? = null
        val waiter = Thread {
            try {
                // The captured vars are written by the waiter thread and read after join, which
                // orders the write before the read once the thread has ended.
                result = process.waitFor()
            } catch (t: Throwable) {
                error = t
            }
        }
        waiter.name = "TouchEnhancer-process-waiter"
        waiter.start()
        waiter.join(timeoutMs)
        return if (waiter.isAlive) {
            try { process.destroy() } catch (_: Throwable) {}
            Pair(null, true)
        } else {
            // A waitFor failure is rethrown wrapped and ends up in runShizukuCommand's catch.
            error?.let { throw RuntimeException(it) }
            Pair(result, false)
        }
    }

    private fun closeQuietly(closeable: Closeable?) {
        try { closeable?.close() } catch (_: Throwable) {}
    }

    private fun shellQuote(value: String): String {
        // Example: it's becomes 'it'"'"'s, closing the quote, adding a double-quoted apostrophe,
        // then reopening.
        return "'" + value.replace("'", "'\"'\"'") + "'"
    }

    /**
     * Allows only letters, digits, underscore, dot, slash, colon and hyphen, so no spaces or shell
     * metacharacters get through.
     */
    private val safePathRegex = Regex("^/[A-Za-z0-9_./:-]+$")
    private fun isSafeAbsolutePath(path: String): Boolean {
        // ".." is rejected separately because the regex on its own permits dots.
        return path.startsWith("/") && !path.contains("..") && path.matches(safePathRegex)
    }

    /**
     * "  240\n" parses to 240, while "240Hz" gives null.
     */
    private fun String.toIntOrNullSafe(): Int? = trim().toIntOrNull()
}

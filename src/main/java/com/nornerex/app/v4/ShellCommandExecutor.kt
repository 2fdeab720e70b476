/*
 * Runs shell command strings through su, Shizuku or a plain sh process and wraps each outcome in
 * CommandResult, alongside a single background worker thread and a main-thread handler for
 * callers. resolvePrivilegedBackend picks root first and Shizuku second, using detection results
 * cached for 30 minutes in the dth_v4_cache preferences. Every command path ends in
 * waitForProcess, which enforces the timeout and collects output, and launch failures become
 * failed results instead of exceptions. shellQuote is the escaping helper other classes use when
 * building commands.
 */
package com.nornerex.app.v4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import rikka.shizuku.Shizuku
import java.io.BufferedReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ShellCommandExecutor(private val context: Context) {
    /**
     * A single thread, so blocks run one at a time in submission order; as a daemon it does not
     * keep the process alive.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "DTH-V4-ShellWorker").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val prefs = context.getSharedPreferences("dth_v4_cache", Context.MODE_PRIVATE)

    fun runOnWorker(block: () -> Unit) {
        // Exceptions from a block are logged and not rethrown, so callers get no failure signal.
        worker.execute { runCatching(block).onFailure { error -> Log.w("DTH-V4", "worker block failed", error) } }
    }

    fun postMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    fun shutdown() {
        // Interrupts running work; runOnWorker calls after this are rejected by the executor.
        worker.shutdownNow()
    }

    fun requestShizukuPermission() {
        // Any exception from the request is ignored.
        runCatching { Shizuku.requestPermission(9404) }
    }

    fun detectRoot(force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        // A cached answer is reused for 30 minutes (1,800,000 ms) unless force is set: checked at
        // t, a call at t + 29 min reads prefs, while one at t + 31 min runs su again.
        if (!force && prefs.contains("root_available") && now - prefs.getLong("root_checked_at", 0L) < 30 * 60_000L) {
            return prefs.getBoolean("root_available", false)
        }
        val result = runRoot("id", timeoutMs = 2500)
        // Root counts only if su exits 0 and id reports uid=0.
        val available = result.ok && result.stdout.contains("uid=0")
        prefs.edit().putBoolean("root_available", available).putLong("root_checked_at", now).apply()
        return available
    }

    fun detectShizuku(force: Boolean = false, requestIfNeeded: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        if (!force && prefs.contains("shizuku_available") && now - prefs.getLong("shizuku_checked_at", 0L) < 30 * 60_000L) {
            return prefs.getBoolean("shizuku_available", false)
        }
        val binderAlive = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
        // Permission is only queried when the binder answers; each Shizuku call is wrapped so an
        // exception reads as false.
        val granted = binderAlive && runCatching { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }.getOrDefault(false)
        // The request is only fired; this call still reports unavailable, and that cached false
        // holds for 30 minutes unless forced.
        if (binderAlive && !granted && requestIfNeeded) {
            requestShizukuPermission()
        }
        val available = binderAlive && granted
        // Binder and permission states are stored next to the combined result under their own
        // keys.
        prefs.edit()
            .putBoolean("shizuku_available", available)
            .putBoolean("shizuku_binder_alive", binderAlive)
            .putBoolean("shizuku_permission_granted", granted)
            .putLong("shizuku_checked_at", now)
            .apply()
        return available
    }

    fun isShizukuInstalled(): Boolean {
        // Either package name counts; the second is only looked up if the first lookup throws.
        return runCatching { context.packageManager.getPackageInfo("moe.shizuku.privileged.api", 0); true }.getOrElse {
            runCatching { context.packageManager.getPackageInfo("rikka.shizuku", 0); true }.getOrDefault(false)
        }
    }

    /**
     * Root wins when both exist; Shizuku detection, and any permission request, runs only if root
     * detection fails.
     */
    fun resolvePrivilegedBackend(force: Boolean = false, requestShizuku: Boolean = false): BackendType? {
        return when {
            detectRoot(force) -> BackendType.ROOT
            detectShizuku(force, requestShizuku) -> BackendType.SHIZUKU
            else -> null
        }
    }

    fun run(command: String, backend: BackendType, timeoutMs: Long = 3500): CommandResult {
        return when (backend) {
            BackendType.ROOT -> runRoot(command, timeoutMs)
            BackendType.SHIZUKU -> runShizuku(command, timeoutMs)
            BackendType.SHELL -> runProcess(arrayOf("sh", "-c", command), backend, timeoutMs)
            // APP never starts a process and always fails.
            BackendType.APP -> CommandResult(ok = false, stderr = "No shell backend", backend = backend)
        }
    }

    fun runRoot(command: String, timeoutMs: Long = 3500): CommandResult {
        // The whole command string goes to su -c as a single argument.
        return runProcess(arrayOf("su", "-c", command), BackendType.ROOT, timeoutMs)
    }

    fun runShizuku(command: String, timeoutMs: Long = 3500): CommandResult {
        return runCatching {
            // newProcess is not public, so it is called through reflection.
            val method = Shizuku::class.java.getDeclaredMethod(
                "newProcess",
                Array<String>::class.java,
                Array<String>::class.java,
                String::class.java
            )
            // setAccessible lets the non-public method be invoked; the environment and
            // working-directory arguments are passed as null.
            method.isAccessible = true
            // Any reflection or launch error, such as a missing method, becomes a failed
            // CommandResult below.
            val process = method.invoke(null, arrayOf("sh", "-c", command), null, null) as Process
            waitForProcess(process, BackendType.SHIZUKU, timeoutMs)
        }.getOrElse { error ->
            CommandResult(ok = false, stderr = error.message ?: "Shizuku command failed", backend = BackendType.SHIZUKU)
        }
    }

    private fun runProcess(args: Array<String>, backend: BackendType, timeoutMs: Long): CommandResult {
        return runCatching {
            val process = Runtime.getRuntime().exec(args)
            waitForProcess(process, backend, timeoutMs)
        }.getOrElse { error ->
            CommandResult(ok = false, stderr = error.message ?: "command failed", backend = backend)
        }
    }

    private fun waitForProcess(process: Process, backend: BackendType, timeoutMs: Long): CommandResult {
        // An interrupt or other error while waiting counts as not completed, so it is handled as a
        // timeout.
        val completed = runCatching { process.waitFor(timeoutMs, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        var timedOut = false
        if (!completed) {
            timedOut = true
            runCatching { process.destroy() }
            // destroy asks the process to stop, a 250 ms grace wait follows, then destroyForcibly
            // ends it.
            runCatching { process.waitFor(250, TimeUnit.MILLISECONDS) }
            runCatching { process.destroyForcibly() }
        }
        // Output is read only after the process has ended or been killed.
        val stdout = runCatching {
            process.inputStream.bufferedReader().use(BufferedReader::readText)
        }.getOrDefault("")
        val stderr = runCatching {
            process.errorStream.bufferedReader().use(BufferedReader::readText)
        }.getOrDefault("")
        // -2 marks a timeout, and -1 means exitValue could not be read.
        val exit = if (timedOut) -2 else runCatching { process.exitValue() }.getOrDefault(-1)
        // ok requires no timeout and exit 0; on timeout stderr is replaced by a message such as
        // timeout after 3500ms.
        return CommandResult(
            ok = !timedOut && exit == 0,
            stdout = stdout.trim(),
            stderr = if (timedOut) "timeout after ${timeoutMs}ms" else stderr.trim(),
            exitCode = exit,
            backend = backend,
            timedOut = timedOut
        )
    }

    companion object {
        fun shellQuote(value: String): String {
            // Each quote closes the single-quoted run, adds a double-quoted quote and reopens, so
            // it's becomes 'it'"'"'s' and the value stays one literal word for sh.
            val escaped = value.replace("'", "'\"'\"'")
            return "'$escaped'"
        }
    }
}

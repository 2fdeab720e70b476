/*
 * Re-applies the full-power preset for one package every 45 seconds on a daemon thread; start
 * replaces any earlier schedule and stop cancels it.
 */
package com.nornerex.app.v4

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class AutoReapplyManager(
    private val shell: ShellCommandExecutor,
    private val fullPower: FullPowerAutoMaxEngine,
    private val presets: PerGamePresetManager,
) {
    private var scheduler: ScheduledExecutorService? = null
    @Volatile private var currentPackage = ""

    fun start(packageName: String) {
        stop()
        currentPackage = packageName
        scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "DTH-V4-AutoReapply").apply { isDaemon = true }
        }
        scheduler?.scheduleWithFixedDelay({
            // A thrown exception would cancel all later runs of a fixed-delay task, so each
            // failure is swallowed here.
            runCatching {
                val pkg = currentPackage
                if (pkg.isNotBlank()) fullPower.apply(pkg, presets.get(pkg), forceShortDelay = false)
            }
        }, 45, 45, TimeUnit.SECONDS)
    }

    fun stop() {
        scheduler?.shutdownNow()
        scheduler = null
    }
}

package com.nornerex.app.v4

import org.json.JSONArray

class GameModeBooster(private val shell: ShellCommandExecutor) {
    /**
     * Both commands need root or Shizuku; fixed performance mode is turned off again by
     * RestoreManager.restoreAll, while the game's mode is left as set.
     */
    fun apply(packageName: String, backend: BackendType?, logs: JSONArray) {
        if (backend == null) {
            logs.put("game mode skipped: root/Shizuku required")
            return
        }
        listOf(
            "cmd game mode performance ${ShellCommandExecutor.shellQuote(packageName)}",
            "cmd power set-fixed-performance-mode-enabled true",
        ).forEach { command ->
            val result = shell.run(command, backend, 3000L)
            logs.put(if (result.ok) "applied $command" else "failed $command: ${result.message}")
        }
    }
}

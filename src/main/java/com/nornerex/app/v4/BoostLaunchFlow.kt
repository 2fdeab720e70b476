/*
 * Boosts a game and then launches it. The preset is applied with a short delay, and the crosshair
 * overlay and periodic re-apply are switched on or off from the preset. The app starts after the
 * preset's wait, and the engine's JSON result comes back with extra log lines and a launchOk flag.
 */
package com.nornerex.app.v4

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BoostLaunchFlow(
    private val context: Context,
    private val shell: ShellCommandExecutor,
    private val fullPower: FullPowerAutoMaxEngine,
    private val presets: PerGamePresetManager,
    private val autoReapply: AutoReapplyManager,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun boostAndLaunch(packageName: String): JSONObject {
        val preset = presets.get(packageName)
        val result = fullPower.apply(packageName, preset, forceShortDelay = true)

        if (preset.crosshairEnabled) {
            CrosshairOverlayService.show(context, preset)
            result.getJSONArray("logs").put("crosshair requested")
        }
        if (preset.autoReapply) {
            autoReapply.start(packageName)
            result.getJSONArray("logs").put("auto reapply started")
        } else {
            autoReapply.stop()
        }

        // Blocks the calling thread for the preset's delay before launching.
        Thread.sleep(preset.preBoostDelayMs)
        val launched = launchApp(packageName)
        result.put("launchOk", launched)
        if (!launched) result.getJSONArray("logs").put("launch failed for $packageName")
        presets.markApplied(packageName)
        return result
    }

    private fun launchApp(packageName: String): Boolean {
        if (packageName.isBlank()) return false
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity is posted to the main looper, so true means a launch intent exists, not
        // that the activity has started.
        mainHandler.post {
            context.startActivity(intent)
        }
        return true
    }
}

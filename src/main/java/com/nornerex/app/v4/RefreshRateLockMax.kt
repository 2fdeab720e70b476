/*
 * Passes its arguments unchanged to the FPS engine's system step and adds nothing.
 */
package com.nornerex.app.v4

import org.json.JSONArray

class RefreshRateLockMax(private val fps: FpsPriorityEngine) {
    fun apply(backend: BackendType?, canWriteSettings: Boolean, logs: JSONArray) {
        fps.applySystem(backend, canWriteSettings, logs)
    }
}

/*
 * Passes the backend, write permission and log array straight through to TouchMaxEngine.apply.
 */
package com.nornerex.app.v4

import org.json.JSONArray

class TouchFilterOptimizer(
    private val touchMaxEngine: TouchMaxEngine
) {
    fun apply(backend: BackendType?, canWriteSettings: Boolean, logs: JSONArray) {
        touchMaxEngine.apply(backend, canWriteSettings, logs)
    }
}

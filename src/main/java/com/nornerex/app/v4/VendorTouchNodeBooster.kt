/*
 * Hands its arguments unchanged to TouchMaxEngine.apply, running the same steps as
 * TouchFilterOptimizer.
 */
package com.nornerex.app.v4

import org.json.JSONArray

class VendorTouchNodeBooster(
    private val touchMaxEngine: TouchMaxEngine
) {
    fun apply(backend: BackendType?, canWriteSettings: Boolean, logs: JSONArray) {
        touchMaxEngine.apply(backend, canWriteSettings, logs)
    }
}

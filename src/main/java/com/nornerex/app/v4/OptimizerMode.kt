/*
 * Levels for a preset's resolution and DPI optimizers; OFF disables one.
 */
package com.nornerex.app.v4

enum class OptimizerMode {
    OFF,
    RECOMMENDED,
    EXTREME,
}

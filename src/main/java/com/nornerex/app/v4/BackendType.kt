/*
 * Names the backends a shell command runs through or reports.
 */
package com.nornerex.app.v4

enum class BackendType { ROOT, SHIZUKU, SHELL, APP }

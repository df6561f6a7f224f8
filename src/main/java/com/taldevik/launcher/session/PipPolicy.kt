/*
 * Decides whether a session may enter picture-in-picture, which aspect ratio to request and
 * whether entry is automatic.
 */
package com.taldevik.launcher.session

object PipPolicy {
    fun eligible(
        running: Boolean,
        frameSeen: Boolean,
        phase: SessionPhase,
        suspended: Boolean,
        automatic: Boolean,
    ) = running &&
        frameSeen &&
        phase in setOf(SessionPhase.READY, SessionPhase.SUSPENDED) &&
        (!automatic || !suspended)

    fun aspect(width: Int, height: Int): Pair<Int, Int> =
        if (width <= 0 || height <= 0) {
            // Zero or negative sizes fall back to 16:9.
            16 to 9
        } else {
            when {
                // Ratios wider than 2.39 are clamped, so 3000x1000 yields 239 to 100.
                width.toDouble() / height > 2.39 -> 239 to 100
                height.toDouble() / width > 2.39 -> 100 to 239
                else -> width to height
            }
        }

    fun autoEnter(enabled: Boolean, launchedByAnotherApp: Boolean) = enabled && !launchedByAnotherApp
}

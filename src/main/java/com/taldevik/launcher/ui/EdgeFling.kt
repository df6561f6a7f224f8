package com.taldevik.launcher.ui

/**
 * The edge-docking rule for flinging a floating window: a fast enough flick
 * docks toward its direction, anything slower docks by where the window coasts to.
 */
object EdgeFling {
    // How long, in seconds, a thrown window carries along its release velocity.
    const val COAST_S = 0.18f

    // Horizontal speed, in dp per second, above which the flick direction alone decides.
    private const val FLICK_DP_S = 600f

    // Whether a window near the panel edge, moving as given, docks to the right.
    fun toRight(centerX: Float, span: Float, vx: Float, density: Float): Boolean =
        if (kotlin.math.abs(vx) > FLICK_DP_S * density) vx > 0f
        else centerX + vx * COAST_S > span / 2

    // Where a thrown window comes to rest vertically, kept within [min, max].
    fun restY(y: Float, vy: Float, min: Float, max: Float): Float =
        (y + vy * COAST_S).coerceIn(min, max.coerceAtLeast(min))
}

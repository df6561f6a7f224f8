package com.taldevik.launcher.ui

/** Drift offsets, pivot and zoom curve for the hero art. */
internal object HeroDrift {
    const val DX = -0.04f
    const val DY = 0.03f
    const val PX = 0.72f
    const val PY = 0.33f
    /**
     * Scales linearly from 1 at t = 0 to 1.16 at t = 1.
     */
    fun zoom(t: Float) = 1f + 0.16f * t
}

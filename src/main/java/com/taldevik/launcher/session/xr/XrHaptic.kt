package com.taldevik.launcher.session.xr

/** A haptic burst to be played on a controller. */
class XrHaptic(val durationMs: Int, val amplitude: Float, val frequency: Float = 0f)

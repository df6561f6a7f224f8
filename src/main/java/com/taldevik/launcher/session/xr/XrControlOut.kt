package com.taldevik.launcher.session.xr

/** Per-frame control output: layers, per-hand masks, lasers and haptics, and an optional orb. */
class XrControlOut {
    val layers = mutableListOf<XrLayerOut>()
    /**
     * Fixed at two entries, indexed by hand.
     */
    val masks = BooleanArray(2)             // per hand
    val lasers = FloatArray(2)              // per hand
    /**
     * A null entry means that hand gets no haptic this frame.
     */
    val haptics = arrayOfNulls<XrHaptic>(2)
    var orb: Orb? = null

    class Orb(
        val position: Vec3,
        val radius: Float,
        val progress: Float,
        val burst: Float,
    )
}

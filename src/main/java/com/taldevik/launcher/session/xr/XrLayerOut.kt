package com.taldevik.launcher.session.xr

/** A layer to draw this frame. */
class XrLayerOut(
    val id: Int,
    val pose: Pose,
    val width: Float,
    val height: Float,
    val order: Int,
    val alpha: Boolean = true,
)

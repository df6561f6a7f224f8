package com.taldevik.launcher.handtracking

/**
 * Pinhole intrinsics in the buffer pixel frame, computed by [TrackingCamera.intrinsics].
 */
class Intrinsics(val fx: Float, val fy: Float, val cx: Float, val cy: Float, val width: Int, val height: Int)

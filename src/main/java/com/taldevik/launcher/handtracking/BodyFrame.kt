package com.taldevik.launcher.handtracking

/**
 * What the camera sees of the player in one frame: whether a body is seen, the shoulder span as a
 * fraction of the image width, the smallest room between the body and an image edge (NaN when not
 * measured), and the left and right hand (null when not found).
 */
data class BodyFrame(
    val seen: Boolean,
    val shoulderSpan: Float,
    val edgeRoom: Float,
    val hands: List<Landmark?>,
)

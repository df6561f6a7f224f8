package com.taldevik.launcher.handtracking

/** One landmark position with its visibility. */
class Landmark(
    val x: Float,
    val y: Float,
    val visibility: Float,
)

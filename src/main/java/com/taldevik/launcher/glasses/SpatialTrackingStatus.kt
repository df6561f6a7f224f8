package com.taldevik.launcher.glasses

/**
 * How the spatial (positional) tracking is doing: the camera's rate, the share of its frames
 * that reach the tracker (per mille), the age of the newest frame, the time spent on one, and
 * frame counters. [message] is the one-line summary shown in the settings.
 */
data class SpatialTrackingStatus(
    val running: Boolean = false,
    val tracking: Boolean = false,
    val cameraHz: Float = 0f,
    val cameraCopyPermille: Int = 0,
    val frameAgeMs: Long = 0L,
    val processingMs: Float = 0f,
    val frames: Long = 0L,
    val dropped: Long = 0L,
    val rateLimitedFrames: Long = 0L,
    val message: String = "",
)

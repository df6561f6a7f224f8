package com.taldevik.launcher.glasses

/** The spatial calibration's progress: views [captured] of [needed], and whether it is done. */
data class SpatialCalibrationProgress(
    val captured: Int = 0,
    val needed: Int = 0,
    val done: Boolean = false,
) {
    /** 0..1 share of the views captured. */
    val fraction: Float get() = if (needed <= 0) 0f else (captured.toFloat() / needed).coerceIn(0f, 1f)
}

package com.taldevik.launcher.glasses

/** How far from the camera the hands are held while the spatial calibration captures them. */
enum class CalibrationDistance(val metres: Float) {
    NEAR(0.3f),
    ARM(0.5f),
    FAR(0.8f),
}

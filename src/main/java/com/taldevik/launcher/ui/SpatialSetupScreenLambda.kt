package com.taldevik.launcher.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.taldevik.launcher.glasses.CalibrationDistance
import com.taldevik.launcher.glasses.SpatialCalibrationProgress
import com.taldevik.launcher.glasses.SpatialTrackingStatus

/**
 * Holds every argument captured at creation and replays it into SpatialSetupConstraints. The
 * MutableState arguments are passed as the holders themselves, so the content can write distance,
 * diagnostics and restart confirmation back to the caller.
 */
private class SpatialSetupScreenLambda(
    private val actions: SpatialSetupActions,
    private val host: MenuHost,
    private val status: SpatialTrackingStatus,
    private val preview: Bitmap?,
    private val progress: SpatialCalibrationProgress,
    private val message: String,
    private val ready: Boolean,
    private val distance: MutableState<CalibrationDistance>,
    private val diagnostics: MutableState<Boolean>,
    private val gpu: Boolean,
    private val lite: Boolean,
    private val adaptive: Boolean,
    private val halfRate: Boolean,
    private val confirmRestart: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Full-size so the content gets the whole screen's constraints.
        BoxWithConstraints(
            modifier = Modifier.Companion.fillMaxSize()
        ) {
            SpatialSetupConstraints(actions, host, status, preview, progress, message, ready, distance, diagnostics, gpu, lite, adaptive, halfRate, confirmRestart)
                .invoke(this)
        }
    }
}

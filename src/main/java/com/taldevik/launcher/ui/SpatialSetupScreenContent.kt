/*
 * Fills the screen with a BoxWithConstraints so the spatial setup layout can read the space it
 * gets. It then passes every screen value to a SpatialSetupConstraints object, which is invoked
 * with that constraints scope.
 */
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

/** Fills the screen and lays the spatial setup content out against the available size. */
@Composable
internal fun spatialSetupContent(actions: SpatialSetupActions, host: MenuHost, status: SpatialTrackingStatus, preview: Bitmap?, progress: SpatialCalibrationProgress, message: String, ready: Boolean, distance: MutableState<CalibrationDistance>, diagnostics: MutableState<Boolean>, confirmRestart: MutableState<Boolean>, gpu: Boolean, lite: Boolean, adaptive: Boolean, halfRate: Boolean) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The argument order differs from this function's parameters because confirmRestart goes
        // last, after halfRate, so any change to SpatialSetupConstraints' parameters must keep
        // this call in step.
        SpatialSetupConstraints(actions, host, status, preview, progress, message, ready, distance, diagnostics, gpu, lite, adaptive, halfRate, confirmRestart)
            .invoke(this)
    }
}

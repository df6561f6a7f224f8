/*
 * Decides whether the setup page counts as narrow from the width available in a BoxWithConstraints
 * scope. It publishes that answer through LocalNarrowPane, then builds a SpatialSetupPage from its
 * constructor values in the same order and renders it inside that provider.
 */
package com.taldevik.launcher.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.glasses.CalibrationDistance
import com.taldevik.launcher.glasses.SpatialCalibrationProgress
import com.taldevik.launcher.glasses.SpatialTrackingStatus

internal class SpatialSetupConstraints(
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
    private val confirmRestart: MutableState<Boolean>,
) {
    /**
     * Takes the scope as a plain parameter instead of a receiver, so callers pass their
     * BoxWithConstraints scope explicitly.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The test is strictly less-than, so a width exactly equal to NarrowPaneWidth counts as
        // wide; only content composed inside this provider sees the value.
        CompositionLocalProvider(
            LocalNarrowPane provides (scope.maxWidth < NarrowPaneWidth),
            content = {
                SpatialSetupPage(actions, host, status, preview, progress, message, ready, distance, diagnostics, gpu, lite, adaptive, halfRate, confirmRestart)
                    .invoke()
            },
        )
    }

}

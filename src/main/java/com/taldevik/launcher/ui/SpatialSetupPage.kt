/*
 * Wraps the spatial setup settings in a scrollable SettingsPage tagged "spatial-setup-page" for UI
 * tests. It passes actions.done to the page and a back handler that does nothing. The page's
 * content lambda then forwards all setup state to SpatialSetupSettings and renders it in the
 * page's receiver scope.
 */
package com.taldevik.launcher.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.taldevik.launcher.glasses.CalibrationDistance
import com.taldevik.launcher.glasses.SpatialCalibrationProgress
import com.taldevik.launcher.glasses.SpatialTrackingStatus

internal class SpatialSetupPage(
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
    @Composable
    operator fun invoke() {
        // back is an empty lambda, so the page's back callback has no effect from this screen.
        SettingsPage(
            host,
            null,
            actions.done,
            scrollable = true,
            back = {},
            modifier = Modifier.testTag("spatial-setup-page"),
        ) {
            // The constructor order here puts host after ready, unlike this class's own order; run
            // makes the settings object the dispatch receiver while the labelled page receiver
            // supplies the ColumnScope that invoke extends.
            SpatialSetupSettings(actions, status, preview, progress, message, ready, host, distance, diagnostics, gpu, lite, adaptive, halfRate, confirmRestart)
                .run { this@SettingsPage.invoke() }
        }
    }

}

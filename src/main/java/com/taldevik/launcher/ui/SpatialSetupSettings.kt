/*
 * Lays out the spatial setup screen as five titled groups in fixed order: tracking, preparation,
 * capture, distance and diagnostics. Each group's content receives only the subset of state it
 * uses. A 16 dp spacer and a done button follow the groups. That button calls the same
 * actions.done that SpatialSetupPage passes to its SettingsPage, so both paths end setup the same
 * way.
 */
package com.taldevik.launcher.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.CalibrationDistance
import com.taldevik.launcher.glasses.SpatialCalibrationProgress
import com.taldevik.launcher.glasses.SpatialTrackingStatus

/**
 * Holds state only to pass it on; the four trailing Boolean flags share a type, so their
 * positional order must match SpatialDiagnosticsGroup's parameters.
 */
internal class SpatialSetupSettings(
    private val actions: SpatialSetupActions,
    private val status: SpatialTrackingStatus,
    private val preview: Bitmap?,
    private val progress: SpatialCalibrationProgress,
    private val message: String,
    private val ready: Boolean,
    private val host: MenuHost,
    private val distance: MutableState<CalibrationDistance>,
    private val diagnostics: MutableState<Boolean>,
    private val gpu: Boolean,
    private val lite: Boolean,
    private val adaptive: Boolean,
    private val halfRate: Boolean,
    private val confirmRestart: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SettingsGroup(stringResource(R.string.glasses_tracking)) {
            // preview is nullable and handed on unchanged; this group decides nothing about a
            // missing bitmap.
            SpatialTrackingContent(status, preview, actions)
        }
        SettingsGroup(stringResource(R.string.spatial_prepare)) {
            SpatialPrepareContent(actions)
        }
        SettingsGroup(stringResource(R.string.spatial_capture_group)) {
            SpatialCaptureContent(progress, status, message, ready, actions)
        }
        SettingsGroup(stringResource(R.string.spatial_distance_group)) {
            // Only the distance group receives host and the mutable distance state, so the
            // selected calibration distance is written back to the caller's state from there.
            SpatialDistanceContent(host, distance, progress, status, ready, actions)
        }
        SettingsGroup(stringResource(R.string.spatial_diagnostics)) {
            // Same receiver pattern as the page: run supplies the group object, and the
            // SettingsGroup lambda's receiver is the ColumnScope the group's invoke needs.
            SpatialDiagnosticsGroup(host, diagnostics, status, gpu, actions, lite, adaptive, halfRate, confirmRestart)
                .run { this@SettingsGroup.invoke() }
        }
        Spacer(Modifier.height(16.dp))
        // Same callback as the page-level done action.
        SecondaryButton(stringResource(R.string.setup_check_done), onClick = actions.done)
    }

}

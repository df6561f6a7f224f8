/*
 * Renders the diagnostics section of spatial setup: a toggle that shows or hides the readouts,
 * then camera timing, hand-input rate, frame counts, four tuning toggles and two actions. The
 * diagnostics flag and the restart-confirmation flag are caller-owned MutableStates that this
 * group writes directly. The GPU, lite, adaptive and half-rate flags are read-only snapshots whose
 * changes go back only through the SpatialSetupActions callbacks.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.SpatialTrackingStatus

/**
 * The four Boolean parameters share a type and are passed by position, so swapping two at a call
 * site compiles without error.
 */
internal class SpatialDiagnosticsGroup(
    private val host: MenuHost,
    private val diagnostics: MutableState<Boolean>,
    private val status: SpatialTrackingStatus,
    private val gpu: Boolean,
    private val actions: SpatialSetupActions,
    private val lite: Boolean,
    private val adaptive: Boolean,
    private val halfRate: Boolean,
    private val confirmRestart: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The lambda is remembered with the state object as its key, so recomposition reuses one
        // instance unless a different MutableState is passed.
        ToggleRow(host, "spatial-diagnostics", stringResource(R.string.spatial_show_diagnostics), stringResource(R.string.spatial_diagnostics_hint), diagnostics.value, onChange = remember(diagnostics) { { showDiagnostics -> diagnostics.value = showDiagnostics } })
        // Reading diagnostics.value subscribes this scope, so toggling recomposes it; when off,
        // only the toggle row is emitted and everything below is skipped.
        if (!diagnostics.value) return
        SettingsRow(
            stringResource(R.string.spatial_camera_timing),
            stringResource(R.string.spatial_timing_values, status.cameraHz, status.frameAgeMs, status.processingMs),
            body = {},
        )
        // Camera rate scaled by a per-thousand share, e.g. 30 Hz with 500‰ gives 15 Hz; the second
        // value shown is the same share as a percent (500 / 10 = 50).
        val inputHz = status.cameraHz * status.cameraCopyPermille / 1_000f
        SettingsRow(
            stringResource(R.string.spatial_hand_input),
            if (status.cameraHz > 0f) {
                stringResource(
                    R.string.spatial_input_values,
                    inputHz,
                    status.cameraCopyPermille / 10f,
                )
            } else {
                // Chosen whenever cameraHz is zero or below, since inputHz would then read 0 and
                // say nothing useful.
                stringResource(R.string.spatial_wait_timing)
            },
            body = {},
        )
        SettingsRow(
            stringResource(R.string.spatial_frames),
            stringResource(R.string.spatial_frame_counts, status.frames, status.dropped, status.rateLimitedFrames),
            body = {},
        )
        // Each toggle shows the value it was given; a tap only calls the action, and the row
        // changes once the caller recomposes with the new value.
        ToggleRow(host, "spatial-gpu", stringResource(R.string.spatial_gpu), stringResource(R.string.spatial_gpu_hint), gpu, onChange = actions.gpu)
        ToggleRow(host, "spatial-lite", stringResource(R.string.spatial_lite), stringResource(R.string.spatial_lite_hint), lite, onChange = actions.lite)
        ToggleRow(host, "spatial-adaptive-rate", stringResource(R.string.spatial_adaptive), stringResource(R.string.spatial_adaptive_hint), adaptive, onChange = actions.adaptive)
        // Half rate is only offered while adaptive rate is off.
        if (!adaptive) ToggleRow(host, "spatial-half-rate", stringResource(R.string.spatial_half_rate), stringResource(R.string.spatial_half_rate_hint), halfRate, onChange = actions.halfRate)
        ActionRow(stringResource(R.string.spatial_diagnostic_capture), stringResource(R.string.spatial_diagnostic_capture_hint), stringResource(R.string.spatial_save_frame), actions.saveFrame)
        // Only sets confirmRestart to true; this group never restarts tracking itself.
        ActionRow(stringResource(R.string.spatial_restart_tracking), stringResource(R.string.spatial_restart_hint), stringResource(R.string.spatial_restart), remember { { confirmRestart.value = true } })
    }

}

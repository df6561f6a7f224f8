package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.CalibrationDistance
import com.taldevik.launcher.glasses.SpatialCalibrationProgress
import com.taldevik.launcher.glasses.SpatialTracking
import com.taldevik.launcher.glasses.SpatialTrackingStatus
import kotlinx.coroutines.delay

/** What the spatial setup page can do; the activity hosting it fills these in. */
class SpatialSetupActions(
    /** Leave the setup. */
    val done: () -> Unit,
    /** Track on the GPU. */
    val gpu: (Boolean) -> Unit,
    /** The lighter tracking model. */
    val lite: (Boolean) -> Unit,
    /** Adapt the camera rate to the load. */
    val adaptive: (Boolean) -> Unit,
    /** Half the camera rate (only while adaptive is off). */
    val halfRate: (Boolean) -> Unit,
    /** Save the current camera frame for a report. */
    val saveFrame: () -> Unit,
    /** Capture the next calibration view. */
    val capture: () -> Unit,
    /** Drop the captured views and start the calibration over. */
    val reset: () -> Unit,
)

/** The tracker's state and, while it runs, its camera preview. */
@Composable
internal fun ColumnScope.SpatialTrackingContent(status: SpatialTrackingStatus, preview: Bitmap?, actions: SpatialSetupActions) {
    SettingsRow(
        stringResource(R.string.glasses_tracking_status),
        status.message.ifBlank { stringResource(R.string.spatial_wait_timing) },
    )
    if (preview != null) {
        Image(
            preview.asImageBitmap(), null,
            Modifier.fillMaxWidth().aspectRatio(preview.width.toFloat() / preview.height.coerceAtLeast(1)).padding(12.dp),
        )
    }
}

/** How to place the glasses and the phone before capturing. */
@Composable
internal fun ColumnScope.SpatialPrepareContent(actions: SpatialSetupActions) {
    Note(stringResource(R.string.spatial_prepare_body), Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
}

/** The calibration capture: views captured so far, the capture button and starting over. */
@Composable
internal fun ColumnScope.SpatialCaptureContent(
    progress: SpatialCalibrationProgress,
    status: SpatialTrackingStatus,
    message: String,
    ready: Boolean,
    actions: SpatialSetupActions,
) {
    SettingsRow(
        stringResource(R.string.spatial_captured, progress.captured, progress.needed),
        message.ifBlank { null },
    )
    if (progress.needed > 0) {
        LinearProgressIndicator(
            progress = { progress.fraction },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        )
    }
    ActionRow(
        title = stringResource(R.string.spatial_capture),
        hint = stringResource(R.string.spatial_capture_hint),
        actionLabel = stringResource(R.string.spatial_capture),
        enabled = ready && status.tracking && !progress.done,
        onClick = actions.capture,
    )
    if (progress.captured > 0) {
        ActionRow(
            title = stringResource(R.string.spatial_reset),
            actionLabel = stringResource(R.string.spatial_reset),
            onClick = actions.reset,
        )
    }
}

/** How far the hands are held from the camera while capturing. */
@Composable
internal fun ColumnScope.SpatialDistanceContent(
    host: MenuHost,
    distance: MutableState<CalibrationDistance>,
    progress: SpatialCalibrationProgress,
    status: SpatialTrackingStatus,
    ready: Boolean,
    actions: SpatialSetupActions,
) {
    ChoiceRow(
        host, "spatial-distance",
        stringResource(R.string.spatial_distance),
        stringResource(R.string.spatial_distance_hint),
        CalibrationDistance.entries.map { it to SpatialMeasurementsLabel.distance(it.metres) },
        distance.value,
        // The distance belongs to the views captured with it, so it is fixed once capturing began.
        enabled = progress.captured == 0,
    ) { distance.value = it }
}

/** Distances in metres, one decimal. */
private object SpatialMeasurementsLabel {
    fun distance(metres: Float): String = String.format(java.util.Locale.ROOT, "%.1f m", metres)
}

/**
 * The spatial (positional) tracking setup, opened from the glasses' tracking settings. The
 * tracker itself runs outside the app; this screen shows its status and keeps its options.
 */
class SpatialTrackingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        setContent {
            TaldeVikTheme {
                val status by SpatialTracking.status.collectAsState()
                // The status is read from the tracker's output; refresh it twice a second.
                LaunchedEffect(Unit) {
                    while (true) {
                        SpatialTracking.refreshStatus()
                        delay(500)
                    }
                }
                val host = rememberMenuHost()
                var gpu by remember { mutableStateOf(prefs.getBoolean("gpu", true)) }
                var lite by remember { mutableStateOf(prefs.getBoolean("lite", false)) }
                var adaptive by remember { mutableStateOf(prefs.getBoolean("adaptive", true)) }
                var halfRate by remember { mutableStateOf(prefs.getBoolean("halfRate", false)) }
                val distance = remember { mutableStateOf(CalibrationDistance.ARM) }
                val diagnostics = rememberSaveable { mutableStateOf(false) }
                val confirmRestart = remember { mutableStateOf(false) }
                var progress by remember { mutableStateOf(SpatialCalibrationProgress()) }
                val actions = remember {
                    SpatialSetupActions(
                        done = { finish() },
                        gpu = { gpu = it; prefs.edit().putBoolean("gpu", it).apply() },
                        lite = { lite = it; prefs.edit().putBoolean("lite", it).apply() },
                        adaptive = { adaptive = it; prefs.edit().putBoolean("adaptive", it).apply() },
                        halfRate = { halfRate = it; prefs.edit().putBoolean("halfRate", it).apply() },
                        saveFrame = {},
                        capture = {},
                        reset = { progress = SpatialCalibrationProgress() },
                    )
                }
                spatialSetupContent(
                    actions, host, status, null, progress, status.message, status.tracking,
                    distance, diagnostics, confirmRestart, gpu, lite, adaptive, halfRate,
                )
                if (confirmRestart.value) {
                    ConfirmDialog(
                        title = stringResource(R.string.spatial_restart_tracking),
                        text = stringResource(R.string.spatial_restart_hint),
                        confirm = stringResource(R.string.spatial_restart),
                        onConfirm = {
                            confirmRestart.value = false
                            progress = SpatialCalibrationProgress()
                            SpatialTracking.refreshStatus()
                        },
                        onDismiss = { confirmRestart.value = false },
                    )
                }
            }
        }
    }

    private companion object {
        const val PREFS = "spatial-setup"
    }
}

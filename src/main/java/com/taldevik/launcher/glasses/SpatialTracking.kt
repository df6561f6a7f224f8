package com.taldevik.launcher.glasses

import android.os.SystemClock
import com.taldevik.launcher.R
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Positional tracking of the glasses by their cameras. The tracker publishes each pose into a
 * file the compositor reads; its status here is worked out from how fresh that file is.
 */
object SpatialTracking {
    private val statusFlow = MutableStateFlow(SpatialTrackingStatus())
    val status: StateFlow<SpatialTrackingStatus> = statusFlow.asStateFlow()

    @Volatile private var poseFile: File? = null
    @Volatile private var outputUsesGlasses = false
    private var lastModified = 0L
    private var frames = 0L
    private var firstFrameAt = 0L

    /** Spatial tracking is the chosen tracker: the glasses' spatial device is connected. */
    val selected: Boolean get() = Glasses.state.value.spatialConnected

    /** The pose file the tracker publishes into. */
    fun attachPublisher(path: String) {
        if (poseFile?.path == path) return
        poseFile = File(path)
        lastModified = 0L
        frames = 0L
        firstFrameAt = 0L
    }

    /** Whether the session's output is on the glasses, which the tracker needs to run. */
    fun setOutputUsesGlasses(uses: Boolean) {
        outputUsesGlasses = uses
        if (!uses) statusFlow.value = statusFlow.value.copy(running = false, tracking = false, message = text(R.string.spatial_status_off))
    }

    /** Reads the pose file again and updates [status]. */
    fun refreshStatus() {
        val file = poseFile
        if (file == null || !outputUsesGlasses) {
            statusFlow.value = SpatialTrackingStatus(message = text(R.string.spatial_status_off))
            return
        }
        val modified = if (file.isFile) file.lastModified() else 0L
        val now = System.currentTimeMillis()
        if (modified != 0L && modified != lastModified) {
            lastModified = modified
            if (frames == 0L) firstFrameAt = SystemClock.elapsedRealtime()
            frames++
        }
        val age = if (modified == 0L) 0L else (now - modified).coerceAtLeast(0L)
        val seconds = (SystemClock.elapsedRealtime() - firstFrameAt) / 1_000f
        val hz = if (frames > 1 && seconds > 0f) (frames - 1) / seconds else 0f
        val tracking = frames > 0 && modified != 0L && age <= 1_000L
        statusFlow.value = statusFlow.value.copy(
            running = true,
            tracking = tracking,
            cameraHz = hz,
            frameAgeMs = age,
            frames = frames,
            message = text(
                when {
                    frames == 0L -> R.string.spatial_status_waiting
                    tracking -> R.string.spatial_status_tracking
                    else -> R.string.spatial_status_lost
                },
            ),
        )
    }

    private fun text(id: Int): String =
        if (Glasses.isInitialized()) Glasses.app.getString(id) else ""
}

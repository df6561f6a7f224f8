package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult
import com.taldevik.launcher.handtracking.HandCamera

// Stops the camera when the effect leaves the composition.
internal class CameraStopDisposable(private val camera: HandCamera) : DisposableEffectResult {
    /**
     * This also runs when the effect's keys change and the effect restarts.
     */
    override fun dispose() {
        camera.stop()
    }
}

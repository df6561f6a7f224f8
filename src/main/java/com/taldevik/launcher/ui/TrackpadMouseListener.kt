package com.taldevik.launcher.ui

import android.view.HapticFeedbackConstants
import com.taldevik.launcher.input.InputSurfaceSource
import com.taldevik.launcher.input.PointerGestures
import kotlin.ranges.coerceAtLeast

/**
 * Gesture listener for the trackpad surface. Pointer motion is forwarded as
 * a delta scaled to the view size, buttons and wheel steps are passed on as
 * they come, and all of these are dropped while no source is connected.
 * A long press gives haptic feedback.
 */
internal class TrackpadMouseListener(
    private val trackpad: InputSurfaceView.TrackpadView,
    private val surface: InputSurfaceView,
) : PointerGestures.Listener {

    override fun onMove(x: Float, y: Float) {
        trackpad.source?.let {
            // Scaling by 2 over the size makes a drag across the full width a delta of 2; 125 px
            // on a 500 px view gives 0.5. Size is at least 1 so an unlaid view doesn't divide by
            // zero.
            it.pointerDelta(
                2f * (x - trackpad.gestureX) / trackpad.width.coerceAtLeast(1),
                2f * (y - trackpad.gestureY) / trackpad.height.coerceAtLeast(1),
            )
        }
        // Updated even without a source, so motion while disconnected is not sent later as one
        // jump.
        trackpad.gestureX = x
        trackpad.gestureY = y
    }

    override fun onButton(button: Int, pressed: Boolean, x: Float, y: Float) {
        trackpad.source?.gestureButton(button, pressed)
    }

    override fun onWheel(steps: Int) {
        trackpad.source?.gestureWheel(steps)
    }

    override fun onLongPress() {
        surface.feedback(trackpad, HapticFeedbackConstants.LONG_PRESS)
    }
}

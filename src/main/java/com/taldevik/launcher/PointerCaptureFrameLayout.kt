/*
 * A FrameLayout that picks pen pointer icons, sends captured pointer events to SessionActivity
 * first, and reacts to pointer-capture changes. When capture changes it resets touchpad and
 * held-button state. On gaining capture it clears the refusal flag; on losing capture it releases
 * held input and schedules a recheck.
 */
package com.taldevik.launcher

import android.annotation.SuppressLint
import android.util.Log
import android.view.MotionEvent
import android.view.PointerIcon
import android.widget.FrameLayout
import com.taldevik.launcher.input.PenStream

@SuppressLint("ViewConstructor")
internal open class PointerCaptureFrameLayout(private val activity: SessionActivity) : FrameLayout(activity) {
    /**
     * Uses this view's own pointerIcon only for pen pointers while platformPointerShown is exactly
     * false; true or null defers to the default resolution.
     */
    override fun onResolvePointerIcon(event: MotionEvent, pointerIndex: Int): PointerIcon? =
        if (activity.platformPointerShown == false && PenStream.isPen(event, pointerIndex)) {
            pointerIcon
        } else {
            super.onResolvePointerIcon(event, pointerIndex)
        }

    /**
     * Returns true once the activity consumes the event, and calls the superclass only when it
     * does not.
     */
    override fun dispatchCapturedPointerEvent(event: MotionEvent): Boolean =
        activity.onCapturedPointer(event) || super.dispatchCapturedPointerEvent(event)

    override fun dispatchPointerCaptureChanged(hasCapture: Boolean) {
        super.dispatchPointerCaptureChanged(hasCapture)
        // Runs on both gaining and losing capture, so any touchpad gesture in progress and that
        // held button never outlive a capture switch.
        activity.capturedTouchpad.cancel()
        activity.heldButtons.release(64)
        Log.i("SessionActivity", "pointer capture ${if (hasCapture) "on" else "off"}")
        if (hasCapture) {
            activity.pointerCaptureRefused = false
            // Once capture is held, updatePointerCapture runs again only when the USB mouse is
            // active.
            if (activity.usbMouse.active) activity.updatePointerCapture()
            return
        }
        // Reached only when capture was lost, because the gained branch returns above.
        activity.releaseHeldInputOnCaptureLoss()
        // Recheck the pointer capture after a short delay.
        activity.uiHandler.postDelayed(activity::updatePointerCapture, 250L)
    }
}

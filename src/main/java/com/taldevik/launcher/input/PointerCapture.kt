package com.taldevik.launcher.input

import android.view.InputDevice
import android.view.MotionEvent

/** Reading events of a captured pointer (a mouse or touchpad held by the window). */
object PointerCapture {
    /** A captured mouse or touchpad event. */
    fun accepts(event: MotionEvent): Boolean =
        event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE) || isTouchpad(event)

    /** A captured touchpad, which reports its fingers in its own absolute units. */
    fun isTouchpad(event: MotionEvent): Boolean = event.isFromSource(InputDevice.SOURCE_TOUCHPAD)

    /** The motion of a relative event, batched samples included: [dx, dy]. */
    fun delta(event: MotionEvent): FloatArray {
        var dx = event.x
        var dy = event.y
        for (i in 0 until event.historySize) {
            dx += event.getHistoricalX(i)
            dy += event.getHistoricalY(i)
        }
        return floatArrayOf(dx, dy)
    }

    /**
     * The factor from touchpad units to screen pixels: the pad's units per millimetre against
     * the screen's [pixelsPerMm], or, with no resolution reported, the pad's width over
     * [screenWidth].
     */
    fun touchpadScale(event: MotionEvent, pixelsPerMm: Float, screenWidth: Int): Float {
        val range = event.device?.getMotionRange(MotionEvent.AXIS_X, event.source)
            ?: return 1f
        if (range.resolution > 0f) return pixelsPerMm / range.resolution
        return if (range.range > 0f) screenWidth / range.range else 1f
    }
}

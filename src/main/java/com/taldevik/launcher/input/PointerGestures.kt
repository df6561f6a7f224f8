package com.taldevik.launcher.input

import android.content.Context
import android.view.ViewConfiguration

/** What the touch gesture handlers report, and the slop they share. */
object PointerGestures {
    /** Receives the pointer a touchpad-like gesture drives. Buttons are Linux codes (272 left). */
    interface Listener {
        /** The pointer moved to ([x], [y]) in the touched view's pixels. */
        fun onMove(x: Float, y: Float) {}
        fun onButton(button: Int, pressed: Boolean, x: Float, y: Float) {}
        /** Wheel clicks, positive away from the user. */
        fun onWheel(steps: Int) {}
        /** A two-finger scroll by these view pixels since the last call. */
        fun onScroll(dx: Float, dy: Float) {}
        fun onScrollEnd() {}
        fun onLongPress() {}
        /** A pinch, as wheel steps (positive spreading the fingers). */
        fun onZoom(steps: Int) {}
        /** A three-finger tap; true when it was handled. */
        fun onThreeFingerTap(): Boolean = false
    }

    /** Receives what the touchscreen gestures recognise and the actions they run. */
    interface Output {
        /** A gesture was recognised. */
        fun onGesture(gesture: TouchscreenGestures.Gesture) {}
        /** Press or release the action id (see [TouchGestureConfig]) at ([x], [y]). */
        fun onAction(action: String, pressed: Boolean, x: Float, y: Float) {}
        /** The pointer moves by (or, for "direct" dragging, to) these pixels. */
        fun onPointer(x: Float, y: Float, relative: Boolean) {}
        /** A pan gesture running [action] moved by these pixels. */
        fun onPan(action: String, dx: Float, dy: Float) {}
        /** A pinch changed the distance between the fingers by [scale] around ([x], [y]). */
        fun onZoom(action: String, scale: Float, x: Float, y: Float) {}
    }

    /** The platform's touch slop for [context], in pixels. */
    fun slop(context: Context): Float = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
}

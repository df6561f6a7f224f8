package com.taldevik.launcher.input

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Turns touches into a laptop touchpad: one finger moves the pointer by its motion (times
 * [sensitivity]), a tap clicks left and a two-finger tap right, two fingers scroll, and a finger
 * held in place presses left for a drag (on a desktop it clicks right instead, for the context
 * menu). The pointer stays inside [bounds].
 */
class TouchpadGestures(
    private val slopPx: Float,
    private val listener: PointerGestures.Listener,
) {
    constructor(slopPx: Int, listener: PointerGestures.Listener) : this(slopPx.toFloat(), listener)

    /** The area the pointer moves in. */
    var bounds = RectF()

    /** The pointer's position. */
    var x = 0f
        private set
    var y = 0f
        private set

    /** Pointer speed factor. */
    var sensitivity = 1f

    /** Whether taps click. */
    var clicks = true

    /** A desktop is shown: a held finger opens the context menu rather than dragging. */
    var desktop = false

    var isDesktop: Boolean
        get() = desktop
        @JvmName("setIsDesktop") set(value) { desktop = value }

    private val handler = Handler(Looper.getMainLooper())
    private var downAt = 0L
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var fingers = 0
    private var maxFingers = 0
    private var moved = false
    private var scrolling = false
    private var dragging = false
    /** A physical click came with this touch, so its lift is no tap. */
    private var pressed = false

    private val longPress = Runnable {
        if (moved || fingers != 1) return@Runnable
        listener.onLongPress()
        if (desktop) {
            listener.onButton(BTN_RIGHT, true, x, y)
            listener.onButton(BTN_RIGHT, false, x, y)
            // The lift ends the gesture without a tap.
            moved = true
        } else {
            dragging = true
            listener.onButton(BTN_LEFT, true, x, y)
        }
    }

    @JvmName("applySensitivity")
    fun setSensitivity(value: Float) {
        sensitivity = value
    }

    /** Puts the pointer at ([px], [py]), kept inside [bounds]. */
    fun place(px: Float, py: Float) {
        x = px.coerceIn(bounds.left, bounds.right)
        y = py.coerceIn(bounds.top, bounds.bottom)
    }

    /** A physical button of the touchpad was pressed during this touch. */
    fun buttonPressed() {
        pressed = true
        handler.removeCallbacks(longPress)
    }

    fun cancel() {
        handler.removeCallbacks(longPress)
        if (dragging) listener.onButton(BTN_LEFT, false, x, y)
        if (scrolling) listener.onScrollEnd()
        dragging = false
        scrolling = false
        fingers = 0
    }

    fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                cancel()
                downAt = SystemClock.uptimeMillis()
                downX = event.x; downY = event.y
                lastX = event.x; lastY = event.y
                fingers = 1
                maxFingers = 1
                moved = false
                pressed = false
                handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                fingers = event.pointerCount
                maxFingers = maxOf(maxFingers, fingers)
                handler.removeCallbacks(longPress)
                lastX = centerX(event); lastY = centerY(event)
                // Slop for the fingers together is measured from where they are now.
                if (!moved) { downX = lastX; downY = lastY }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                fingers = event.pointerCount - 1
                // The remaining fingers carry on from where they are, without a jump.
                val keep = (0 until event.pointerCount).filter { it != event.actionIndex }
                lastX = keep.map { event.getX(it) }.average().toFloat()
                lastY = keep.map { event.getY(it) }.average().toFloat()
            }
            MotionEvent.ACTION_MOVE -> {
                val cx = centerX(event)
                val cy = centerY(event)
                val dx = cx - lastX
                val dy = cy - lastY
                lastX = cx; lastY = cy
                if (!moved && (abs(cx - downX) > slopPx || abs(cy - downY) > slopPx)) {
                    moved = true
                    handler.removeCallbacks(longPress)
                }
                if (!moved) return true
                if (fingers >= 2) {
                    scrolling = true
                    listener.onScroll(dx, dy)
                } else {
                    place(x + dx * sensitivity, y + dy * sensitivity)
                    listener.onMove(x, y)
                }
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPress)
                val quick = SystemClock.uptimeMillis() - downAt < ViewConfiguration.getTapTimeout() * 2L + TAP_EXTRA_MS
                if (dragging) listener.onButton(BTN_LEFT, false, x, y)
                else if (scrolling) listener.onScrollEnd()
                else if (!moved && quick && clicks && !pressed) {
                    val button = if (maxFingers >= 2) BTN_RIGHT else BTN_LEFT
                    listener.onButton(button, true, x, y)
                    listener.onButton(button, false, x, y)
                }
                dragging = false
                scrolling = false
                fingers = 0
            }
            MotionEvent.ACTION_CANCEL -> cancel()
        }
        return true
    }

    private fun centerX(event: MotionEvent): Float =
        (0 until event.pointerCount).map { event.getX(it) }.average().toFloat()

    private fun centerY(event: MotionEvent): Float =
        (0 until event.pointerCount).map { event.getY(it) }.average().toFloat()

    private companion object {
        const val BTN_LEFT = 272
        const val BTN_RIGHT = 273
        /** A tap may last this much longer than the platform's tap timeout. */
        const val TAP_EXTRA_MS = 100L
    }
}

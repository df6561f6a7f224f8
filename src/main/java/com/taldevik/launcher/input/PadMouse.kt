package com.taldevik.launcher.input

import android.view.Choreographer
import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs

/**
 * A gamepad as a mouse: the left stick moves the pointer, the right stick scrolls, A clicks
 * left, B right and X middle. Fed by a real pad ([onKey], [onMotion]) or the on-screen pad
 * ([onTouchPad]).
 */
class PadMouse(private val listener: PadMouseListener) : Choreographer.FrameCallback {
    private var moveX = 0f
    private var moveY = 0f
    private var scrollX = 0f
    private var scrollY = 0f
    private var scrollRestX = 0f
    private var scrollRestY = 0f
    private var lastFrameNs = 0L
    private var running = false
    /** Buttons held, as Linux codes. */
    private val held = HashSet<Int>()
    private val touchState = PadState()

    /** A key of a real pad; true when it was one of the mouse buttons. */
    fun onKey(event: KeyEvent): Boolean {
        val button = when (event.keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> BTN_LEFT
            KeyEvent.KEYCODE_BUTTON_B -> BTN_RIGHT
            KeyEvent.KEYCODE_BUTTON_X -> BTN_MIDDLE
            else -> return false
        }
        when (event.action) {
            KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) button(button, true)
            KeyEvent.ACTION_UP -> button(button, false)
        }
        return true
    }

    /** Stick motion of a real pad; true when it was taken. */
    fun onMotion(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_MOVE) return false
        sticks(
            event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
            event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ),
        )
        return true
    }

    /** The on-screen pad's state. */
    fun onTouchPad(state: PadState) {
        sticks(state.leftX, state.leftY, state.rightX, state.rightY)
        for ((code, button) in listOf(PadState.A to BTN_LEFT, PadState.B to BTN_RIGHT, PadState.X to BTN_MIDDLE)) {
            if (state.isDown(code) != touchState.isDown(code)) button(button, state.isDown(code))
        }
        touchState.copyFrom(state)
    }

    /** Releases every button and stops the pointer. */
    fun reset() {
        held.toList().forEach { listener.onButton(it, false) }
        held.clear()
        touchState.clear()
        moveX = 0f; moveY = 0f; scrollX = 0f; scrollY = 0f
        scrollRestX = 0f; scrollRestY = 0f
        if (running) Choreographer.getInstance().removeFrameCallback(this)
        running = false
    }

    override fun doFrame(frameTimeNanos: Long) {
        // The first frame counts as one 60 Hz frame; stalls are capped at 50 ms.
        val dt = if (lastFrameNs == 0L) 1f / 60f else ((frameTimeNanos - lastFrameNs) / 1e9f).coerceIn(0f, 0.05f)
        lastFrameNs = frameTimeNanos
        if (moveX != 0f || moveY != 0f) listener.onMove(curve(moveX) * SPEED_PX * dt, curve(moveY) * SPEED_PX * dt)
        if (scrollX != 0f || scrollY != 0f) {
            scrollRestX += curve(scrollX) * SCROLL_CLICKS * dt
            scrollRestY -= curve(scrollY) * SCROLL_CLICKS * dt
            val h = scrollRestX.toInt()
            val v = scrollRestY.toInt()
            if (h != 0 || v != 0) {
                scrollRestX -= h
                scrollRestY -= v
                listener.onWheel(v, h)
            }
        }
        if (moving()) Choreographer.getInstance().postFrameCallback(this) else running = false
    }

    private fun sticks(lx: Float, ly: Float, rx: Float, ry: Float) {
        moveX = dead(lx); moveY = dead(ly)
        scrollX = dead(rx); scrollY = dead(ry)
        if (!moving()) {
            scrollRestX = 0f; scrollRestY = 0f
            return
        }
        if (!running) {
            running = true
            lastFrameNs = 0L
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private fun button(button: Int, pressed: Boolean) {
        if (pressed == (button in held)) return
        if (pressed) held += button else held -= button
        listener.onButton(button, pressed)
    }

    private fun moving() = moveX != 0f || moveY != 0f || scrollX != 0f || scrollY != 0f

    private fun dead(v: Float) = if (abs(v) < DEAD_ZONE) 0f else v

    /** Squared response, so small deflections aim finely. */
    private fun curve(v: Float) = v * abs(v)

    private companion object {
        const val BTN_LEFT = 272
        const val BTN_RIGHT = 273
        const val BTN_MIDDLE = 274
        const val DEAD_ZONE = 0.15f
        /** Pointer speed at full deflection, in pixels per second. */
        const val SPEED_PX = 1400f
        /** Wheel clicks per second at full deflection. */
        const val SCROLL_CLICKS = 12f
    }
}

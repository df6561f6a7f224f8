/*
 * Routes each touch stream either to the Touch callbacks or to a synthesized left-button press,
 * depending on whether the first pointer stays within slopPx until the hold delay elapses. onTouch
 * drives everything, while the hold, release and lift Runnables share the down position, the
 * forwarded, held and pressing flags, and one main-looper Handler. cancel clears that shared
 * state. configure resets any gesture in progress before applying the new delay and behaviour. A
 * forwarded lift is delayed so that each forwarded touch stays down at least MIN_PRESS_MS.
 */
package com.taldevik.launcher.input

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import kotlin.math.abs

/**
 * Forwards touches as normal touch input, while a touch held in place past the long-press delay
 * becomes a left mouse button press instead.
 *
 * The touch is forwarded once it moves past the slop, a second pointer lands or it lifts. If it
 * stays put until the hold delay, nothing is forwarded and a press (and, unless the behaviour is
 * "hold", a quick release) is sent in its place.
 */
class DirectTouchHold(
    private val slopPx: Float,
    private val listener: PointerGestures.Listener,
    private val touch: Touch,
) {
    interface Touch {
        fun down(pointerId: Int, x: Float, y: Float)
        fun move(pointerId: Int, x: Float, y: Float)
        fun up(pointerId: Int, x: Float, y: Float)
        fun cancel()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var delayMs = 0L
    private var holdBehavior = "click"
    private var downId = 0
    private var downX = 0f
    private var downY = 0f
    /**
     * True from touch.down for downId until its up or cancel; every touch.up for liftId and every
     * touch.cancel is guarded by it, so none is sent without a preceding down.
     */
    private var forwarded = false
    /**
     * Set by hold; while true, onTouch ignores everything except UP and CANCEL.
     */
    private var held = false
    private var pressing = false
    private var forwardedAt = 0L
    private var liftPending = false
    private var upX = 0f
    private var upY = 0f
    private var liftId = 0

    private val hold = Runnable {
        held = true
        listener.onLongPress()
        // 272 is the Linux BTN_LEFT code.
        listener.onButton(272, true, downX, downY)
        pressing = true
        if (holdBehavior != "hold") handler.postDelayed(release, MIN_PRESS_MS)
    }

    private val release = Runnable {
        if (pressing) listener.onButton(272, false, downX, downY)
        pressing = false
    }

    private val lift = Runnable {
        liftPending = false
        if (forwarded) {
            touch.up(liftId, upX, upY)
            forwarded = false
        }
    }

    fun configure(config: TouchGestureConfig) {
        cancel()
        // Clamped to at least 1 ms, so a configured 0 becomes 1.
        delayMs = config.longPressDelay.coerceAtLeast(1L)
        holdBehavior = config.directHoldBehavior
    }

    fun cancel() {
        handler.removeCallbacks(hold)
        handler.removeCallbacks(release)
        handler.removeCallbacks(lift)
        liftPending = false
        // Runs release directly so that a press still down gets its button-up before the state is
        // dropped.
        release.run()
        if (forwarded) touch.cancel()
        forwarded = false
        held = false
    }

    fun cancelPendingHold() {
        handler.removeCallbacks(hold)
    }

    fun cancelTouch() {
        handler.removeCallbacks(hold)
        handler.removeCallbacks(lift)
        liftPending = false
        if (forwarded) touch.cancel()
        forwarded = false
    }

    fun onTouch(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // A new touch arriving before a delayed lift fires flushes that lift first, so the
            // earlier forwarded touch ends with an up rather than a cancel.
            if (liftPending) {
                handler.removeCallbacks(lift)
                lift.run()
            }
            cancel()
            downX = event.x
            downY = event.y
            downId = event.getPointerId(0)
            // The "none" behaviour skips hold detection and forwards at once.
            if (holdBehavior == "none") forwardDown() else handler.postDelayed(hold, delayMs)
            return true
        }
        if (held) {
            when (event.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    // Outside "hold" the release is already posted for MIN_PRESS_MS after the press.
                    if (holdBehavior == "hold") release.run()
                    held = false
                }
                MotionEvent.ACTION_CANCEL -> cancel()
            }
            return true
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                handler.removeCallbacks(hold)
                if (!forwarded) forwardDown()
                val i = event.actionIndex
                touch.down(event.getPointerId(i), event.getX(i), event.getY(i))
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val i = event.actionIndex
                touch.up(event.getPointerId(i), event.getX(i), event.getY(i))
            }
            MotionEvent.ACTION_MOVE -> {
                // Forwarding starts on a second pointer or when either axis exceeds slopPx; with
                // slopPx 8, a move of 9 px in x forwards, but 8 px does not.
                if (!forwarded &&
                    (event.pointerCount > 1 || abs(event.x - downX) > slopPx || abs(event.y - downY) > slopPx)) {
                    handler.removeCallbacks(hold)
                    forwardDown()
                }
                if (forwarded) {
                    for (i in 0 until event.pointerCount) {
                        touch.move(event.getPointerId(i), event.getX(i), event.getY(i))
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(hold)
                // A tap lifted before the hold delay is forwarded as a down followed by an up.
                if (!forwarded) forwardDown()
                upX = event.x
                upY = event.y
                liftId = event.getPointerId(event.actionIndex)
                // If the touch was forwarded at 1000 and lifted at 1020, wait is 30 and lift is
                // posted 30 ms later; if lifted at 1060, wait is -10 and lift runs now.
                val wait = MIN_PRESS_MS - (SystemClock.uptimeMillis() - forwardedAt)
                if (wait > 0) {
                    liftPending = true
                    handler.postDelayed(lift, wait)
                } else {
                    lift.run()
                }
            }
            MotionEvent.ACTION_CANCEL -> cancel()
        }
        return true
    }

    private fun forwardDown() {
        touch.down(downId, downX, downY)
        forwarded = true
        forwardedAt = SystemClock.uptimeMillis()
    }

    private companion object {
        // Shortest time a forwarded touch or synthesized press stays down.
        const val MIN_PRESS_MS = 50L
    }
}

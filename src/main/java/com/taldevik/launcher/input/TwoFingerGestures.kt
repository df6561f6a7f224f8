/*
 * Turns a two-finger tap or hold into a right-click and a two-finger drag into scroll calls on
 * Listener, and hands other touches back. onTouch drives a state machine: consumed events are
 * copied into held while the outcome is open. They are then dropped once a gesture is recognised,
 * or replayed through pass. Two main-looper timers bound the wait: release gives up if no second
 * finger lands within LAND_MS, and hold fires a right-click after HOLD_MS of still contact. Once a
 * sequence is passed on, its later events return false.
 */
package com.taldevik.launcher.input

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Recognises a two-finger tap or hold as a right-click and a two-finger drag as a scroll.
 *
 * Touches are held back until the intent is clear; sequences that turn out not to be one of these
 * gestures are replayed as copies of the original events.
 */
internal class TwoFingerGestures(private val slopPx: Float, private val listener: Listener) {
    interface Listener {
        fun rightClick(x: Float, y: Float)
        fun scrollStart(x: Float, y: Float)
        fun scroll(dx: Float, dy: Float)
        fun scrollEnd()
        fun cancelTouch()
        fun replay(event: MotionEvent)
    }

    private enum class State { IDLE, PENDING, CANDIDATE, TAPPED, HELD, SCROLLING, PASSING }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Down position per pointer id since the last ACTION_DOWN, measured by moved.
     */
    private val starts = HashMap<Int, Pair<Float, Float>>()
    /**
     * Copies awaiting replay or discard; drop and pass recycle them.
     */
    private val held = ArrayList<MotionEvent>()
    private var state = State.IDLE
    /**
     * First finger's down position, used as the right-click point.
     */
    private var x = 0f; private var y = 0f
    private var lastX = 0f; private var lastY = 0f
    private var startSpan = 0f
    private var twoAt = 0L

    /**
     * If no second finger arrived within LAND_MS, the held events are replayed and the rest of the
     * sequence passes through.
     */
    private val release = Runnable {
        if (state == State.PENDING) pass(State.IDLE)
    }
    /**
     * Still being a candidate means no scroll, lift or extra finger happened, so the listener is
     * told to cancel the touch and a right-click is sent.
     */
    private val hold = Runnable {
        if (state != State.CANDIDATE) return@Runnable
        state = State.HELD
        drop()
        listener.cancelTouch()
        listener.rightClick(x, y)
    }

    /**
     * starts is left for ACTION_DOWN to clear.
     */
    fun cancel() {
        if (state == State.SCROLLING) listener.scrollEnd()
        handler.removeCallbacks(hold)
        handler.removeCallbacks(release)
        drop(); state = State.IDLE
    }

    /** Consume events while intent is unknown; replay any complete non-gesture sequence verbatim. */
    fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                cancel(); starts.clear(); x = event.x; y = event.y
                note(event, event.actionIndex); state = State.PENDING
                keep(event); handler.postDelayed(release, LAND_MS); return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                note(event, event.actionIndex)
                when (state) {
                    State.PENDING -> {
                        handler.removeCallbacks(release); keep(event)
                        // Only exactly two fingers can form a gesture.
                        if (event.pointerCount != 2) { pass(State.PASSING); return true }
                        state = State.CANDIDATE; twoAt = event.eventTime
                        startSpan = span(event); lastX = midX(event); lastY = midY(event)
                        handler.postDelayed(hold, HOLD_MS)
                        return true
                    }
                    State.CANDIDATE -> { keep(event); pass(State.PASSING); return true }
                    State.SCROLLING -> {
                        if (event.pointerCount >= 2) { lastX = midX(event); lastY = midY(event) }
                        return true
                    }
                    State.HELD, State.TAPPED -> return true
                    else -> return false
                }
            }
            MotionEvent.ACTION_MOVE -> {
                when (state) {
                    State.PENDING -> {
                        keep(event)
                        if (moved(event)) pass(State.IDLE)
                        return true
                    }
                    State.CANDIDATE -> {
                        // Moves within slop are only buffered, so jitter still allows a tap or
                        // hold.
                        if (event.pointerCount != 2 || !moved(event)) { keep(event); return true }
                        handler.removeCallbacks(hold)
                        // Fingers spreading or closing by more than twice the slop are not a
                        // scroll, so everything is replayed.
                        if (abs(span(event) - startSpan) > slopPx * 2) {
                            keep(event); pass(State.PASSING); return true
                        }
                        state = State.SCROLLING; drop(); listener.cancelTouch()
                        lastX = midX(event); lastY = midY(event); listener.scrollStart(lastX, lastY)
                        return true
                    }
                    State.SCROLLING -> {
                        if (event.pointerCount >= 2) {
                            val mx = midX(event); val my = midY(event)
                            // Deltas are the previous midpoint minus the current one: fingers
                            // moving down by 10 px give dy = -10.
                            listener.scroll(lastX - mx, lastY - my)
                            lastX = mx; lastY = my
                        }
                        return true
                    }
                    State.HELD, State.TAPPED -> return true
                    else -> return false
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                when (state) {
                    State.CANDIDATE -> {
                        handler.removeCallbacks(hold)
                        keep(event)
                        // A lift within TAP_MS of the second down is a tap. The right-click waits
                        // for ACTION_UP so the remaining events stay consumed.
                        if (event.eventTime - twoAt < TAP_MS) {
                            state = State.TAPPED; drop(); return true
                        }
                        pass(State.PASSING); return true
                    }
                    State.SCROLLING, State.HELD, State.TAPPED -> return true
                    else -> return false
                }
            }
            MotionEvent.ACTION_UP -> {
                val currentState = state
                if (currentState == State.PENDING) {
                    keep(event)
                    pass(State.IDLE)
                    return true
                }
                // cancel resets state to IDLE, hence currentState was saved above.
                cancel()
                when (currentState) {
                    State.TAPPED -> {
                        listener.cancelTouch()
                        listener.rightClick(x, y)
                    }
                    State.SCROLLING, State.HELD -> Unit
                    else -> return false
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> { cancel(); return false }
        }
        return false
    }

    /**
     * A copy is stored because the caller's event may be reused after onTouch returns.
     */
    private fun keep(event: MotionEvent) { held.add(MotionEvent.obtain(event)) }
    private fun drop() { held.forEach { it.recycle() }; held.clear() }

    private fun pass(next: State) {
        handler.removeCallbacks(release); handler.removeCallbacks(hold)
        state = next
        // held is already empty while the listener runs, and each copy is recycled after it is
        // replayed.
        val replay = held.toList()
        held.clear()
        replay.forEach { listener.replay(it); it.recycle() }
    }

    private fun note(event: MotionEvent, index: Int) {
        starts[event.getPointerId(index)] = event.getX(index) to event.getY(index)
    }

    /**
     * Pointers without a recorded start are ignored.
     */
    private fun moved(event: MotionEvent): Boolean {
        for (i in 0 until event.pointerCount)
            starts[event.getPointerId(i)]?.let { (sx, sy) ->
                if (hypot((event.getX(i) - sx).toDouble(), (event.getY(i) - sy).toDouble()).toFloat() > slopPx)
                    return true
            }
        return false
    }

    /**
     * span and the midpoint helpers read indices 0 and 1, so callers check for at least two
     * pointers first.
     */
    private fun span(event: MotionEvent) =
        hypot((event.getX(1) - event.getX(0)).toDouble(), (event.getY(1) - event.getY(0)).toDouble()).toFloat()
    private fun midX(event: MotionEvent) = (event.getX(0) + event.getX(1)) / 2
    private fun midY(event: MotionEvent) = (event.getY(0) + event.getY(1)) / 2

    companion object {
        const val LAND_MS = 250L
        const val TAP_MS = 350L
        const val HOLD_MS = 500L
    }
}

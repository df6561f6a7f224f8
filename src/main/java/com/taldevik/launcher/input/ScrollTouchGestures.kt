package com.taldevik.launcher.input

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.MotionEvent
import android.view.VelocityTracker

/**
 * Turns the finger movement of a touch stick into scrolling, the way a scroll wheel
 * feels on a desk: keep dragging and it keeps scrolling, lift to let it keep gliding,
 * touch again to stop. A tap clicks LMB; a long-press clicks RMB; a long-press
 * followed by a move holds LMB (window drag / selection) until the finger lifts.
 */
class ScrollTouchGestures(
    private val slopPx: Float,
    private val minFlingPx: Float,
    private val listener: Listener
) {
    interface Listener {
        /** Scroll by these screen-pixel amounts since the last call. */
        fun onScroll(dx: Float, dy: Float)
        /** Press or release [button] (a Linux button code). */
        fun onButton(button: Int, pressed: Boolean)
        /** Move the host cursor to this stick position (mapped onto the screen). */
        fun onMove(x: Float, y: Float)
        /** A long-press: enter the held mode for the rest of the gesture. */
        fun onLongPress()
    }

    /** Whether a tap clicks the left button. */
    var clicks = true

    private val handler = Handler(Looper.getMainLooper())
    private val choreographer = Choreographer.getInstance()
    private var tracker: VelocityTracker? = null
    /** A long-press that turned into a move: LMB stays held so the dragged window or
     * selection follows the finger. */
    private var dragging = false
    /** The long-press delay has passed for the current touch. */
    private var held = false
    /** The button of a short click still waiting for its release, or zero. */
    private var clicked = 0
    private var pointerId = -1
    private var startX = 0f
    private var startY = 0f
    private var lastX = 0f
    private var lastY = 0f
    /** The moment of the last finger movement — a release after a pause ends the scroll. */
    private var movedAt = 0L
    private var scrolling = false
    private var vertical = true

    /** Velocity being bled off after a swipe, in stick px/s. */
    private var flingX = 0f
    private var flingY = 0f
    private var flingAt = 0L
    private var flinging = false
    private var stoppedFling = false

    private val longPress = Runnable {
        held = true
        listener.onLongPress()
    }

    private val flingFrame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!flinging) return
            // The first frame after a fling starts assumes one 60 Hz frame. Later gaps are clamped
            // to 0.05 s so a stalled frame cannot dump a large jump of scroll.
            val dt = if (flingAt == 0L) 1f / 60f
            else ((frameTimeNanos - flingAt) / 1_000_000_000f).coerceIn(0f, 0.05f)
            flingAt = frameTimeNanos
            // Exponential bleed-off: after FLING_TIME_S (0.45 s) of frames the speed is about 37%
            // of where it began. Example: at dt = 1/60 s, decay ≈ 0.964 per frame.
            val decay = Math.exp(-dt / FLING_TIME_S.toDouble()).toFloat()
            // Each frame scrolls by the pre-decay velocity times dt. Example: 2000 px/s at 1/60 s
            // gives about 33 px.
            listener.onScroll(flingX * dt, flingY * dt)
            flingX *= decay
            flingY *= decay
            // Below 40 px/s the fling ends instead of creeping on indefinitely.
            if (Math.hypot(flingX.toDouble(), flingY.toDouble()).toFloat() < FLING_STOP_PX) {
                flinging = false
            } else {
                choreographer.postFrameCallback(this)
            }
        }
    }

    /** @return true — every touch on the region belongs to us, whether or not it scrolls. */
    fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch stops a fling dead, like any scrolling list.
                stoppedFling = flinging
                cancel()
                pointerId = event.getPointerId(0)
                startX = event.x
                startY = event.y
                lastX = startX
                lastY = startY
                tracker = VelocityTracker.obtain().apply { addMovement(event) }
                // Park the host cursor under the finger so a click lands on what was
                // pointed at, then watch for a long-press.
                listener.onMove(startX, startY)
                // Cleared on crossing slop, lift or cancel, so it only fires for a finger held
                // still for 500 ms.
                handler.postDelayed(longPress, 500L)
            }
            MotionEvent.ACTION_MOVE -> {
                val i = event.findPointerIndex(pointerId)
                if (i < 0) return true
                tracker?.addMovement(event)
                // Historical samples go through in order, so slop crossing and scroll deltas see
                // every intermediate step.
                for (h in 0 until event.historySize) {
                    sample(event.getHistoricalX(i, h), event.getHistoricalY(i, h),
                        event.getHistoricalEventTime(h))
                }
                sample(event.getX(i), event.getY(i), event.eventTime)
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPress)
                // After cancel() pointerId is -1, so a lift from a cancelled gesture produces no
                // click or fling.
                if (pointerId != -1 && event.getPointerId(0) == pointerId) {
                    tracker?.addMovement(event)
                    // Deliver the final position before any click/release lands there.
                    follow(event.x, event.y, event.eventTime)
                    if (scrolling) {
                        // Only a finger still moving at the lift glides on; one that
                        // paused first stops.
                        val tr = tracker
                        // movedAt only advances on real movement, so a pause longer than 60 ms
                        // before lifting suppresses the fling.
                        if (tr != null && event.eventTime - movedAt <= FLING_STILL_MS) {
                            tr.computeCurrentVelocity(1000)
                            // Negated to match onScroll's sign (last minus current). Only the
                            // locked axis keeps velocity.
                            val vx = if (vertical) 0f else -tr.getXVelocity(pointerId)
                            val vy = if (vertical) -tr.getYVelocity(pointerId) else 0f
                            if (Math.hypot(vx.toDouble(), vy.toDouble()).toFloat() >= minFlingPx) {
                                startFling(vx, vy)
                            }
                        }
                    } else if (dragging) {
                        listener.onButton(272, false) // finish the drag where released
                    } else if (held) {
                        click(273) // BTN_RIGHT
                    } else if (!stoppedFling && clicks) {
                        click(272) // BTN_LEFT
                    }
                    dragging = false
                    held = false
                    scrolling = false
                    pointerId = -1
                    tracker?.recycle()
                    tracker = null
                }
            }
            MotionEvent.ACTION_CANCEL -> cancel()
            MotionEvent.ACTION_POINTER_UP -> {
                if (event.getPointerId(event.actionIndex) == pointerId) cancel()
            }
        }
        return true
    }

    private fun sample(x: Float, y: Float, t: Long) {
        // Checked only until the gesture commits. After that, scrolling or dragging stays fixed
        // until lift or cancel.
        if (!scrolling && !dragging &&
            Math.hypot((x - startX).toDouble(), (y - startY).toDouble()).toFloat() > slopPx) {
            handler.removeCallbacks(longPress)
            if (held) {
                dragging = true
                listener.onButton(272, true)
            } else {
                scrolling = true
                // The axis locks once, at slop crossing; an exact diagonal counts as vertical.
                vertical = Math.abs(y - startY) >= Math.abs(x - startX)
                // Scroll deltas count from the touch-down point.
                lastX = startX
                lastY = startY
            }
        }
        if (dragging) listener.onMove(x, y)
        follow(x, y, t)
    }

    private fun follow(x: Float, y: Float, t: Long) {
        // Repeated identical samples are skipped so they neither scroll nor refresh movedAt.
        if (!scrolling || (x == lastX && y == lastY)) return
        movedAt = t
        if (vertical) listener.onScroll(0f, lastY - y) else listener.onScroll(lastX - x, 0f)
        lastX = x
        lastY = y
    }

    private fun click(button: Int) {
        // A still-pending press is released first, so two clicks never overlap on the host.
        releaseClick()
        listener.onButton(button, true)
        clicked = button
        handler.postDelayed(clickUp, 30L)
    }

    private val clickUp = Runnable { releaseClick() }

    private fun releaseClick() {
        handler.removeCallbacks(clickUp)
        if (clicked != 0) listener.onButton(clicked, false)
        clicked = 0
    }

    private fun startFling(vx: Float, vy: Float) {
        flingX = vx
        flingY = vy
        flingAt = 0L
        flinging = true
        choreographer.postFrameCallback(flingFrame)
    }

    private fun stopFling() {
        flinging = false
        choreographer.removeFrameCallback(flingFrame)
    }

    /** Drop any in-progress touch and fling. */
    fun cancel() {
        handler.removeCallbacks(longPress)
        stopFling()
        releaseClick()
        // Finish a scroll-drag before letting go, or the host window keeps dragging
        // with a button the touch no longer owns.
        if (dragging) listener.onButton(272, false)
        dragging = false
        held = false
        scrolling = false
        pointerId = -1
        tracker?.recycle()
        tracker = null
    }

    companion object {
        /** Fling bleed-off time constant: velocity drops to zero fast but still has a tail. */
        private const val FLING_TIME_S = 0.45f
        private const val FLING_STOP_PX = 40f
        /** A finger still for longer than this before the lift doesn't fling. */
        private const val FLING_STILL_MS = 60L

        /**
         * Convert a pixel delta to wheel units (120 per notch), scaled by the view
         * size to the 2/3 power; any nonzero delta gives at least one unit.
         */
        fun wheelUnits(pixels: Int, viewSize: Int): Int {
            if (pixels == 0) return 0
            // A viewSize of 0 or 1 yields scale 1, never zero.
            val scale = Math.floor(Math.pow(viewSize.toDouble(), 1.0 / 1.5)).coerceAtLeast(1.0)
            // The +1 applies even on exact division. Example: viewSize 1000 gives scale 100; 50 px
            // gives 61 units, 100 px gives 121, -1 px gives -2.
            val units = (Math.abs(pixels) * 120.0 / scale).toInt() + 1
            return if (pixels < 0) -units else units
        }
    }
}

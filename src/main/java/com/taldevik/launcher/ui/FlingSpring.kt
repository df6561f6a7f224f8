package com.taldevik.launcher.ui

import android.view.Choreographer
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Damped spring with *initial velocity*, integrated in small fixed steps
 * on a Choreographer frame loop; [onFrame] receives each position, and the
 * target once the spring has settled.
 */
class FlingSpring(
    private val stiffness: Float = 340f,
    dampingRatio: Float = 0.74f,
    private val onFrame: (x: Float, y: Float) -> Unit,
) : Choreographer.FrameCallback {
    /**
     * Unit-mass damping c = 2·ζ·√k; defaults give 2 × 0.74 × √340 ≈ 27.3.
     */
    private val damping = 2f * dampingRatio * sqrt(stiffness)
    private var x = 0f
    private var y = 0f
    private var vx = 0f
    private var vy = 0f
    private var toX = 0f
    private var toY = 0f
    private var last = 0L
    private var onEnd: (() -> Unit)? = null

    var running: Boolean = false
        private set

    /** Start/retarget from (fromX, fromY) with (velocityX, velocityY) per second
     *  towards (targetX, targetY); [end] fires once when the spring comes to rest
     *  at the target. Motion scale 0 settles instantly from ANY state. */
    fun start(
        fromX: Float, fromY: Float, velocityX: Float, velocityY: Float,
        targetX: Float, targetY: Float, end: (() -> Unit)? = null,
    ) {
        // Cancelling first keeps a retarget from leaving a second frame callback posted.
        cancel()
        x = fromX; y = fromY; vx = velocityX; vy = velocityY
        toX = targetX; toY = targetY; onEnd = end
        // running stays false here, so no frame is posted and the end callback fires
        // synchronously.
        if (Motion.scale == 0f) {
            onFrame(toX, toY)
            end?.invoke()
            return
        }
        running = true
        last = 0L
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun cancel() {
        if (!running) return
        running = false
        Choreographer.getInstance().removeFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!running) return
        // The first frame has no previous timestamp, so 1/120 s is assumed; later gaps are capped
        // at 50 ms so a stall cannot cause one huge jump.
        val frameDt = if (last == 0L) 1f / 120f
                      else ((frameTimeNanos - last) / 1e9f).coerceIn(0f, 0.05f)
        last = frameTimeNanos
        // Simulated time is divided by the motion scale (at least 0.1).
        var remaining = frameDt / Motion.scale.coerceAtLeast(0.1f)
        while (remaining > 0f) {
            // Substeps of at most 1/480 s keep the integration stable; a 50 ms frame at scale 1
            // takes 24 substeps.
            val step = minOf(remaining, 2f / 960f)
            vx += (-stiffness * (x - toX) - damping * vx) * step
            vy += (-stiffness * (y - toY) - damping * vy) * step
            x += vx * step
            y += vy * step
            remaining -= step
        }
        // Settled within 0.5 units and under 20 units/s; the final frame snaps exactly to the
        // target.
        if (abs(x - toX) < 0.5f && abs(y - toY) < 0.5f &&
            abs(vx) < 20f && abs(vy) < 20f
        ) {
            running = false
            onFrame(toX, toY)
            onEnd?.invoke()
        } else {
            onFrame(x, y)
            Choreographer.getInstance().postFrameCallback(this)
        }
    }
}

/*
 * Drives per-frame input updates on the main thread. request starts a chain of Choreographer
 * callbacks at most once, guarded by scheduled; each frame passes the elapsed seconds to the
 * router and reschedules while tick returns true. stop cancels both the pending start and the
 * frame callback.
 */
package com.taldevik.launcher.input

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlin.ranges.coerceAtLeast

/**
 * Frame-rate tick source: calls [InputRouter.tick] on every Choreographer frame until it returns
 * false or no router is available.
 */
class InputMotion(private val router: () -> InputRouter?) : Choreographer.FrameCallback {
    private val handler = Handler(Looper.getMainLooper())
    private var scheduled = false
    private var lastFrame = 0L

    private val start = Runnable {
        if (!scheduled) {
            scheduled = true
            lastFrame = System.nanoTime()
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    fun request() {
        // Off the main thread the start is posted, since scheduled and the callback belong to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) start.run() else handler.post(start)
    }

    override fun doFrame(frameTimeNanos: Long) {
        // The first interval is measured from request time and negatives clamp to 0; e.g.
        // 16_666_667 ns gives about 0.0167 s.
        val dt = ((frameTimeNanos - lastFrame).coerceAtLeast(0L)) / 1_000_000_000f
        lastFrame = frameTimeNanos
        if (router()?.tick(dt) == true) {
            Choreographer.getInstance().postFrameCallback(this)
        } else {
            scheduled = false
        }
    }

    fun stop() {
        handler.removeCallbacks(start)
        Choreographer.getInstance().removeFrameCallback(this)
        scheduled = false
    }
}

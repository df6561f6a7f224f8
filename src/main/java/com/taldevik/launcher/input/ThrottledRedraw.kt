/*
 * Coalesces invalidate requests on a View so redraws happen at most once per interval.
 */
package com.taldevik.launcher.input

import android.os.SystemClock
import android.view.View

class ThrottledRedraw(private val view: View, private val intervalMs: Long) {
    private var last = 0L
    private val redraw = Runnable {
        last = SystemClock.uptimeMillis()
        view.invalidate()
    }

    fun request() {
        view.removeCallbacks(redraw)
        // For example, with the last redraw at 1000 and an interval of 16, a request at 1010 waits
        // 6 ms, while a request at 1020 runs at once.
        view.postDelayed(redraw, (last + intervalMs - SystemClock.uptimeMillis()).coerceAtLeast(0))
    }

    fun cancel() {
        view.removeCallbacks(redraw)
    }
}

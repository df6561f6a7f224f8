package com.taldevik.launcher.session.xr

import android.os.Handler
import android.os.Looper

/** Schedules a one-shot delayed action and returns a hook that cancels it. The [main] timer posts
 * to a Handler on the main looper. */
fun interface XrTimer {
    fun after(ms: Long, action: () -> Unit): () -> Unit

    companion object {
        /**
         * Lazy, so the Handler is created only when main first schedules an action.
         */
        private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
        val main = XrTimer { ms, action ->
            val runnable = Runnable(action)
            handler.postDelayed(runnable, ms)
            // Removes only this runnable. Calling it after the action has run, or calling it
            // twice, does nothing.
            val cancel: () -> Unit = { handler.removeCallbacks(runnable) }
            cancel
        }
    }
}

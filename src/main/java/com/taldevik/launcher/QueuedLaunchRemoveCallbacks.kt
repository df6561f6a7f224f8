package com.taldevik.launcher

import android.os.Handler

/** Quita un callback pendiente del handler. */
internal class QueuedLaunchRemoveCallbacks(private val handler: Handler) : (Runnable) -> Unit {
    /**
     * Matches pending posts by Runnable instance; a callback already running is not stopped.
     */
    override fun invoke(r: Runnable) = handler.removeCallbacks(r)
}

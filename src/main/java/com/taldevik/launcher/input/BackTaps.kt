package com.taldevik.launcher.input

import android.os.Handler
import android.os.Looper

/**
 * Tells a single back tap from a quick double within [windowMs]. Unless [atOnce],
 * the first tap is held back until the window expires. A second tap inside the
 * window fires `onTap(true)`, unless the first tap already fired and [sameAction]
 * says the second would do the same.
 */
class BackTaps(
    private val windowMs: () -> Long,
    private val atOnce: () -> Boolean,
    private val onTap: (second: Boolean) -> Unit,
    private val sameAction: () -> Boolean = { false },
) {
    private val h = Handler(Looper.getMainLooper())
    // Clears pending before firing, so a tap made from within onTap starts a fresh window.
    private val expire = Runnable { pending = false; if (deferred) onTap(false) }

    private var deferred = false
    var pending = false
        private set

    fun tap() {
        if (pending) {
            cancel()
            // A deferred first tap never fired, so the second always does; after an at-once first
            // tap, sameAction can suppress it.
            if (deferred || !sameAction())
                onTap(true)
        } else {
            pending = true
            // A deferred first tap only fires once the window runs out without a second tap.
            deferred = !atOnce()
            h.postDelayed(expire, windowMs())
            // The window is armed before firing, so a tap from within onTap counts as the second.
            if (!deferred) onTap(false)
        }
    }

    /** Stops the pending window from expiring, without ending it. */
    fun hold() = h.removeCallbacks(expire)

    /** Ends the pending window without firing anything. */
    fun cancel() {
        h.removeCallbacks(expire)
        pending = false
    }
}

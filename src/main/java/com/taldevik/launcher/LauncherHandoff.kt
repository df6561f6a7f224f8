package com.taldevik.launcher

import android.os.Bundle
import android.os.SystemClock

/*
 * Holds one launch's extras in memory until the receiving activity takes them.
 */
object LauncherHandoff {

    /** A handoff older than this was never taken, drop it rather than deliver a stale launch. */
    private const val LIFETIME_MS = 10_000L

    private var state: Bundle? = null
    private var at = 0L

    /** Parks [carried] until it is taken, overwriting any earlier handoff. */
    @Synchronized
    fun put(carried: Bundle) {
        state = carried
        // Elapsed realtime is used so that wall-clock changes cannot stretch or cut the lifetime.
        at = SystemClock.elapsedRealtime()
    }

    /** Returns the parked launch if it is still warm, clearing it either way. */
    @Synchronized
    fun take(): Bundle? {
        val carried = state
        state = null
        // For example, put at 1000 ms and take at 12000 ms gives 11000 > 10000, so the result is
        // null.
        return carried?.takeIf { SystemClock.elapsedRealtime() - at <= LIFETIME_MS }
    }
}

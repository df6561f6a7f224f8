package com.taldevik.launcher.session

/**
 * Keeps the most recently queued launch and hands it out until it is older than [lifetimeMs]
 * (15 minutes by default).
 */
internal class QueuedLaunch<T : Any>(
    private val lifetimeMs: Long = 15 * 60_000L,
) {
    var launch: T? = null
        private set

    var queuedAt: Long = 0L
        private set

    fun queue(
        launch: T,
        now: Long,
    ) {
        this.launch = launch
        queuedAt = now
    }

    fun restore(
        launch: T?,
        queuedAt: Long,
        now: Long,
    ) {
        // A restored launch that has already expired is dropped instead of kept.
        if (launch != null && fresh(queuedAt, now)) {
            this.launch = launch
            this.queuedAt = queuedAt
        } else {
            clear()
        }
    }

    /** Return a request still safe to replay at [now]; an expired one is discarded. */
    fun current(now: Long): T? {
        val queued = launch ?: return null
        return if (fresh(queuedAt, now)) {
            queued
        } else {
            clear()
            null
        }
    }

    fun clear() {
        launch = null
    }

    private fun fresh(
        queuedAt: Long,
        now: Long,
    ): Boolean = (now - queuedAt) in 0..lifetimeMs
}

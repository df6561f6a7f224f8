/*
 * Replays the launch held by a QueuedLaunch using callbacks passed in for the clock, the gates and
 * scheduling: poke posts one zero-delay attempt, which clears and starts the launch unless busy,
 * and if busy a delayed retry pokes again. Identity checks drop attempts whose queued launch was
 * replaced or expired.
 */
package com.taldevik.launcher.session

/**
 * Replays a queued launch once, without letting repeated signals start it twice. Busy retries
 * re-check that the same launch is still queued before trying again.
 */
internal class QueuedLaunchRunner<T : Any>(
    private val queue: QueuedLaunch<T>,
    private val now: () -> Long,
    private val blocked: () -> Boolean,
    private val busy: () -> Boolean,
    private val schedule: (Long, Runnable) -> Unit,
    private val unschedule: (Runnable) -> Unit,
    private val start: (T) -> Unit,
    private val retryMs: Long = 2_000L,
) {
    private var posted = false
    private var retry: Runnable? = null
    private var destroyed = false

    fun poke() {
        if (destroyed || posted) return
        val armed = queue.current(now()) ?: return
        if (blocked()) return
        // Pokes that arrive before the posted attempt runs return early, so repeated signals post
        // only one attempt.
        posted = true
        schedule(0L) {
            posted = false
            attempt(armed)
        }
    }

    fun destroy() {
        destroyed = true
        queue.clear()
        retry?.let(unschedule)
        retry = null
    }

    private fun attempt(armed: T) {
        if (destroyed || queue.current(now()) !== armed) return
        if (busy()) {
            val later = Runnable { if (!destroyed && queue.launch === armed) poke() }
            retry = later
            schedule(retryMs, later)
            return
        }
        queue.clear()
        start(armed)
    }
}

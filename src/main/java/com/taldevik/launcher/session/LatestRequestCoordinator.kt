package com.taldevik.launcher.session

/**
 * Runs only the newest of a burst of requests: [submit] queues one and says whether a worker must
 * be started (none is running); the worker loops on [takeLatest] until it returns null, and a result
 * is applied only while [isLatest] still holds for its ticket.
 */
class LatestRequestCoordinator<T> {
    /** A request with its sequence number. */
    class Ticket<T> internal constructor(val value: T, internal val sequence: Long)

    private var pending: Ticket<T>? = null
    private var sequence = 0L
    private var working = false

    /** Queues [value], replacing any queued one; true when the caller must start a worker. */
    @Synchronized
    fun submit(value: T): Boolean {
        pending = Ticket(value, ++sequence)
        if (working) return false
        working = true
        return true
    }

    /** The newest queued request, or null (and the worker ends) when none is left. */
    @Synchronized
    fun takeLatest(): Ticket<T>? {
        val next = pending
        pending = null
        if (next == null) working = false
        return next
    }

    /** Whether no request was submitted after [ticket]. */
    @Synchronized
    fun isLatest(ticket: Ticket<T>): Boolean = ticket.sequence == sequence
}

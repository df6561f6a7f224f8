package com.taldevik.launcher.session

/**
 * Orders launches by [LaunchTicket]. Each begin* call mints a fresh ticket
 * from a counter and makes it current, so the newest launch wins. A link
 * holds an owner and, once resolved, a request; only the ticket that created
 * it may resolve, handle or consume it.
 */
class LaunchCoordinator<O : Any, R> {
    class Link<O : Any, R>(
        val ticket: LaunchTicket,
        val owner: O,
        /** Null until [LaunchCoordinator.resolve] binds the request. */
        val request: R?,
    ) {
        /** True when [owner] is the very object that owns this link. */
        fun ownedBy(owner: O?): Boolean = this.owner === owner
    }

    private var next = 0L
    private var current: LaunchTicket? = null
    private var pending: Link<O, R>? = null

    /** The ticket whose link is currently being handled, if any. */
    private var handling: LaunchTicket? = null

    /** Mint a current ticket without a link; drops any pending link. */
    fun beginLaunch(): LaunchTicket {
        // Pre-increment, so the first ticket has serial 1.
        val ticket = LaunchTicket(++next)
        current = ticket
        // With the link gone, resolve, beginHandling and consume with an older ticket all return
        // false.
        pending = null
        handling = null
        return ticket
    }

    /** Mint a current ticket with an unresolved link owned by [owner];
     * replaces any pending link. */
    fun beginLink(owner: O): LaunchTicket {
        val ticket = LaunchTicket(++next)
        current = ticket
        pending = Link(ticket, owner, null)
        handling = null
        return ticket
    }

    /** Bind [request] into the pending link of [ticket]. False when there is
     * no pending link for that ticket. */
    fun resolve(
        ticket: LaunchTicket,
        request: R,
    ): Boolean {
        val link = pending ?: return false
        // Reference check: another ticket with the same serial does not match.
        if (link.ticket !== ticket) return false
        // Calling resolve again on the same ticket replaces the earlier request.
        pending = Link(ticket, link.owner, request)
        return true
    }

    /** Mark [ticket] as handled when its pending link is resolved. */
    fun beginHandling(ticket: LaunchTicket): Boolean {
        // The link must belong to this ticket and already hold a request.
        if (pending?.ticket !== ticket || pending?.request == null) return false
        handling = ticket
        return true
    }

    /** Clear the handling mark if it names [ticket]. */
    fun releaseHandling(ticket: LaunchTicket) {
        // A late release from an older launch cannot clear a newer launch's mark.
        if (handling === ticket) handling = null
    }

    fun isHandling(ticket: LaunchTicket): Boolean = handling === ticket

    /** True while [ticket] is the current launch. */
    fun isCurrent(ticket: LaunchTicket): Boolean = current === ticket

    fun hasPending(): Boolean = pending != null

    /** The pending link, if any. */
    fun pendingLink(): Link<O, R>? = pending

    /**
     * Clear the pending link and the handling mark when the link belongs to
     * [ticket]. False when there is no such link.
     */
    fun consume(ticket: LaunchTicket): Boolean {
        // Leaves current untouched, so the ticket can still be current after consuming.
        if (pending?.ticket !== ticket) return false
        pending = null
        handling = null
        return true
    }

    /**
     * Drop the current ticket, the pending link and the handling mark, and
     * advance the counter.
     */
    fun cancelAll() {
        // Tickets minted afterwards skip one serial: after serial 3, the next begin gives 5. With
        // current null, isCurrent is false for every ticket.
        next++
        current = null
        pending = null
        handling = null
    }
}

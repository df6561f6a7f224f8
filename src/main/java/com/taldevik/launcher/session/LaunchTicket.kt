package com.taldevik.launcher.session

/**
 * A launch's identity, minted by [LaunchCoordinator] from its counter.
 * Tickets are compared by reference.
 */
class LaunchTicket(
    val serial: Long,
)

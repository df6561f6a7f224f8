/*
 * Picks the Syncthing sync and discovery ports by scanning upward from fixed bases. It skips the
 * stock Syncthing ports and tests each candidate by binding a socket to it.
 */
package com.taldevik.launcher.sync

import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.io.use

object SyncthingPortPicker {
    /** Syncthing's stock ports -- never picked. */
    internal val RESERVED = setOf(8384, 8385, 22000, 22001, 21027, 21028)

    const val SYNC = 22100
    const val DISCOVERY = 21127
    private const val SPAN = 50

    fun pick(): SyncthingPorts = pick(::syncFree, ::udpFree)

    /**
     * Takes the probes as parameters, so any availability check can drive the scan.
     */
    internal fun pick(syncFree: (Int) -> Boolean, discoveryFree: (Int) -> Boolean): SyncthingPorts =
        SyncthingPorts(firstFree(SYNC, syncFree), firstFree(DISCOVERY, discoveryFree))

    /**
     * Scans base through base+49 in order, so SYNC tries 22100 to 22149. It throws
     * IllegalStateException when none passes.
     */
    private fun firstFree(base: Int, free: (Int) -> Boolean): Int =
        (base until base + SPAN).firstOrNull { it !in RESERVED && free(it) }
            ?: error("no free port in $base..${base + SPAN - 1}")

    /**
     * Any bind exception counts as busy. The socket is closed right away, so the port is free only
     * at the moment of the check.
     */
    private fun tcpFree(port: Int): Boolean =
        runCatching { ServerSocket().use { it.reuseAddress = false; it.bind(InetSocketAddress(port)) } }.isSuccess

    private fun udpFree(port: Int): Boolean =
        runCatching { DatagramSocket(port).close() }.isSuccess

    // The sync port must be free for both TCP and UDP; the discovery port only needs UDP.
    private fun syncFree(port: Int): Boolean = tcpFree(port) && udpFree(port)
}

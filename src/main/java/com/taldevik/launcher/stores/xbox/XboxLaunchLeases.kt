/*
 * Tracks launch leases keyed by a random token, each tied to a game id, account and session, with
 * an expiry set from the injected clock. begin allows one lease per game id, attach stores a
 * Closeable child, and renew extends a lease only while all three identifiers still match and it
 * has not expired. release, stale and clear remove leases and return their children. Every method
 * is synchronized on the instance.
 */
package com.taldevik.launcher.stores.xbox

import java.io.Closeable
import java.util.HashMap
import java.util.UUID
import kotlin.math.max

class XboxLaunchLeases(private val now: () -> Long) {
    private data class Lease(
        val id: String,
        val account: String,
        val session: String,
        var expires: Long,
        var child: Closeable? = null,
    )

    private val leases = HashMap<String, Lease>()

    @Synchronized
    fun active(id: String): Boolean = leases.values.any { it.id == id }

    @Synchronized
    fun begin(id: String, account: String, session: String): String {
        if (active(id)) error("This Xbox game is already starting or running.")
        val token = UUID.randomUUID().toString()
        // A new lease has 180 s to be renewed; each renewal then sets the expiry 60 s ahead.
        leases[token] = Lease(id, account, session, now() + 180_000)
        return token
    }

    @Synchronized
    fun attach(token: String, child: Closeable): Boolean {
        val lease = leases[token] ?: return false
        lease.child = child
        return true
    }

    @Synchronized
    fun renew(token: String, id: String, account: String?, session: String?): Boolean {
        val lease = leases[token] ?: return false
        if (lease.id != id || lease.account != account || lease.session != session || lease.expires <= now()) return false
        lease.expires = now() + 60_000
        return true
    }

    @Synchronized
    fun release(token: String): Closeable? = leases.remove(token)?.child

    @Synchronized
    fun stale(account: String?, session: String?, suspended: Boolean): List<Closeable> {
        if (suspended) leases.values.filter { it.account == account && it.session == session }
            .forEach { it.expires = max(it.expires, now() + 60_000) }
        return leases.filter {
            // A lease is stale when its account or session differs, or when it has expired and the
            // launch is not suspended; a suspension extends matching leases instead.
            it.value.account != account || it.value.session != session || (!suspended && it.value.expires <= now())
        }.keys.mapNotNull { leases.remove(it)?.child }
    }

    @Synchronized
    fun clear(): List<Closeable> = leases.values.mapNotNull { it.child }.also { leases.clear() }
}

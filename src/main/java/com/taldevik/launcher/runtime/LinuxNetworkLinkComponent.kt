package com.taldevik.launcher.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.util.Log
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.core.SessionPart
import java.io.File

/**
 * Gives the Linux guest the host's network setup, which the guest cannot read itself (Android
 * keeps apps out of netlink): the DNS servers go to `etc/resolv.conf`, and the interfaces with
 * their addresses to `etc/taldevik/network` ("name address/prefix" lines). While started, the
 * files follow network changes.
 */
class LinuxNetworkLinkComponent(context: Context, private val root: File) : SessionPart() {
    private var connectivity: ConnectivityManager? =
        context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Takes the connectivity service from [context] (the app's, so nothing outlives an activity). */
    fun attach(context: Context) {
        connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    }

    /** Writes the current network setup into the guest. */
    fun publish() {
        val manager = connectivity ?: return
        val link = manager.activeNetwork?.let { manager.getLinkProperties(it) }
        write(link)
    }

    private fun write(link: LinkProperties?) {
        val dns = link?.dnsServers.orEmpty().mapNotNull { it.hostAddress }
        if (dns.isNotEmpty()) {
            FileUtils.writeString(File(root, "etc/resolv.conf"), dns.joinToString("") { "nameserver $it\n" })
        }
        val name = link?.interfaceName
        val lines = link?.linkAddresses.orEmpty().mapNotNull { address ->
            address.address.hostAddress?.let { "${name ?: "eth0"} $it/${address.prefixLength}" }
        }
        FileUtils.writeString(File(root, "etc/taldevik/network"), lines.joinToString("") { "$it\n" })
    }

    override fun start() {
        val manager = connectivity ?: return
        if (callback != null) return
        val watch = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                if (network == manager.activeNetwork) write(linkProperties)
            }

            override fun onLost(network: Network) = publish()
        }
        runCatching { manager.registerDefaultNetworkCallback(watch) }
            .onSuccess { callback = watch }
            .onFailure { Log.w(TAG, "cannot follow network changes: ${it.message}") }
    }

    override fun stop() {
        val watch = callback ?: return
        callback = null
        runCatching { connectivity?.unregisterNetworkCallback(watch) }
    }

    private companion object {
        const val TAG = "LinuxNetworkLink"
    }
}

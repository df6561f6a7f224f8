/*
 * Opens two TCP connections to XrealProtocol.HOST, one on CONTROL_PORT and one on REPORT_PORT.
 * Both are made over the first network with Ethernet transport, using that network's socket
 * factory so that traffic goes over it. Their streams are handed back together as one
 * XrealChannels. The channels of the latest connect are kept so that close() on the connector
 * shuts them. connect throws XrealNetworkMissing when no such network is up.
 */
package com.taldevik.launcher.glasses

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Connects to XREAL glasses over the USB Ethernet network they bring up: one socket for control
 * and one for the IMU reports, both bound to that network.
 */
class AndroidXrealConnector(context: Context) : XrealConnector {
    private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    @Volatile private var open: XrealChannels? = null

    override fun connect(): XrealChannels {
        val network = usbNetwork() ?: throw XrealNetworkMissing()
        val control = socket(network, XrealProtocol.CONTROL_PORT)
        // When the report socket fails, the already open control socket is closed before the error
        // is rethrown.
        val reports = try {
            socket(network, XrealProtocol.REPORT_PORT)
        } catch (e: Exception) {
            runCatching { control.close() }
            throw e
        }
        return object : XrealChannels {
            override val controlInput: InputStream = control.getInputStream()
            override val controlOutput: OutputStream = control.getOutputStream()
            override val reports: InputStream = reports.getInputStream()

            /**
             * Each close is wrapped on its own, so a failure on the first socket still lets the
             * second close.
             */
            override fun close() {
                runCatching { control.close() }
                runCatching { reports.close() }
            }
        }.also { open = it }
    }

    override fun close() {
        open?.close()
        open = null
    }

    /** The wired (USB Ethernet) network, or null when the glasses have not brought it up. */
    private fun usbNetwork(): Network? {
        val manager = connectivity ?: return null
        // allNetworks is deprecated, and the first network reporting Ethernet transport is taken.
        @Suppress("DEPRECATION")
        return manager.allNetworks.firstOrNull { network ->
            manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
        }
    }

    /**
     * soTimeout is set after connect, so it limits reads: a read blocked for more than 3 s throws
     * SocketTimeoutException.
     */
    private fun socket(network: Network, port: Int): Socket =
        network.socketFactory.createSocket().apply {
            // Sends small control writes at once instead of holding them for coalescing.
            tcpNoDelay = true
            connect(InetSocketAddress(XrealProtocol.HOST, port), CONNECT_TIMEOUT_MS)
            soTimeout = READ_TIMEOUT_MS
        }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 2_000
        const val READ_TIMEOUT_MS = 3_000
    }
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import com.taldevik.launcher.session.GameTelemetry
import com.taldevik.launcher.session.Telemetry
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * The listener loop for one port: pull datagrams off the socket, parse them, and hand the
 * newest to [latest]. If the port cannot be bound it is added to [busyPorts] instead.
 * Ends when the scope is no longer active or the socket fails.
 */
internal suspend fun CoroutineScope.listenOnPort(
    port: Int, traffic: Map<Int, PortTraffic>,
    busyPorts: MutableState<Set<Int>>, latest: AtomicReference<Pair<Long, Telemetry?>?>,
) {
    val socket = runCatching {
        // The socket is created unbound so reuseAddress can be set before bind, where it takes
        // effect.
        DatagramSocket(null).apply {
            reuseAddress = true
            // receive gives up after 500 ms so isActive is rechecked at least twice a second.
            soTimeout = 500
            bind(InetSocketAddress(GameTelemetry.LISTEN_ADDRESS, port))
        }
    }.getOrNull()
    if (socket == null) {
        withContext(Dispatchers.Main) { busyPorts.value = busyPorts.value + port }
        return
    }
    val portTraffic = traffic.getValue(port)
    socket.use { sock ->
        val buf = ByteArray(2048)
        val packet = DatagramPacket(buf, buf.size)
        while (isActive) {
            try {
                // receive shrinks length to the last datagram's size; resetting it restores the
                // full 2048 bytes, beyond which datagrams are cut off.
                packet.length = buf.size
                sock.receive(packet)
                val parsed = GameTelemetry.parse(port, buf, packet.length)
                portTraffic.packets++
                portTraffic.length = packet.length
                portTraffic.readable = parsed != null
                if (parsed != null) latest.set(System.currentTimeMillis() to parsed)
            } catch (_: SocketTimeoutException) {
            } catch (_: IOException) {
                // Any other socket error ends the listener and closes the socket; the port is not
                // marked busy.
                return@use
            }
        }
    }
}

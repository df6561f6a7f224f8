// Stand-in for XREAL glasses' control link: the two TCP services the glasses bring up on their
// USB Ethernet network (control on 52999, IMU reports on 52998), served on loopback (the glasses'
// address, XrealProtocol.HOST, is blank, so the link connects to loopback as it is). It adds a
// wired network to Robolectric's ConnectivityManager, as the glasses do, so the link finds one.
// Control requests are answered in the link's frames (2-byte command, 4-byte length, 4-byte
// transaction, payload): display and stereo queries with the current mode, sets with an empty
// acknowledgement, after applying them. Every set is recorded in [sets]. The report socket gets
// a 128-byte IMU report every 10 ms: at rest, gravity on the y axis.
package stubs.devices

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

class XrealGlassesStandIn : AutoCloseable {
    /** (command, value) of every set the glasses took, in order. */
    val sets = CopyOnWriteArrayList<Pair<Int, Int>>()

    /** The display mode: 5 side-by-side, 29 the native 2D mode. */
    @Volatile var mode = 29

    private val control = listen(52999)
    private val reports = listen(52998)
    private val clients = CopyOnWriteArrayList<Socket>()

    init {
        val app: Application = ApplicationProvider.getApplicationContext()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(77)
        connectivity.addNetwork(
            network,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED),
        )
        connectivity.setNetworkCapabilities(
            network,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET) },
        )
        serve(control) { answer(it) }
        serve(reports) { stream(it) }
    }

    private fun listen(port: Int) =
        ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 4) }

    private fun serve(server: ServerSocket, work: (Socket) -> Unit) = Thread({
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            clients += socket
            Thread({ runCatching { work(socket) }; runCatching { socket.close() } }, "xreal-stand-in").apply { isDaemon = true; start() }
        }
    }, "xreal-stand-in-accept").apply { isDaemon = true; start() }

    private fun answer(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())
        while (true) {
            val command = input.readUnsignedShort()
            val body = ByteArray(input.readInt()).also { input.readFully(it) }
            val transaction = ByteBuffer.wrap(body).int and Int.MAX_VALUE
            // A set carries 0x1a 2 8 <value>; a query 0x18 0.
            val value = if (body.size >= 8 && body[4] == 0x1a.toByte()) body[7].toInt() else null
            if (value != null) {
                sets += command to value
                when (command) {
                    0x2822 -> mode = if (value == 1) 5 else 29
                    0x275f -> mode = value
                }
            }
            val payload = when {
                value != null -> ByteArray(0)
                command == 0x275e -> byteArrayOf(0x22, 2, 0x10, mode.toByte())
                command == 0x2821 -> byteArrayOf(0x22, 2, 0x10, if (mode == 5) 1 else 0)
                else -> ByteArray(0)
            }
            output.writeShort(command)
            output.writeInt(4 + payload.size)
            output.writeInt(transaction)
            output.write(payload)
            output.flush()
        }
    }

    private fun stream(socket: Socket) {
        val output = DataOutputStream(socket.getOutputStream())
        val start = System.nanoTime()
        while (true) {
            val report = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(8, System.nanoTime() - start + 1).putInt(24, 11)
                .putFloat(28, 0f).putFloat(32, 0f).putFloat(36, 0f)
                .putFloat(40, 0f).putFloat(44, 9.81f).putFloat(48, 0f)
            output.writeShort(0x2836)
            output.writeInt(128)
            output.write(report.array())
            output.flush()
            Thread.sleep(10)
        }
    }

    override fun close() {
        runCatching { control.close() }
        runCatching { reports.close() }
        clients.forEach { runCatching { it.close() } }
    }
}

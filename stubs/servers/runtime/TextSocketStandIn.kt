// Stand-in for the guest's text injector behind the session's text socket
// (`session/text-input.sock`, where input.SessionTextDelivery connects): each connection sends a
// 4-byte big-endian length, top bit set for text followed by that many UTF-8 bytes, or zero for a
// probe. Text is typed into the guest (kept in [texts], in order) and answered 1 (delivered); a
// probe is answered 0 (nothing pending). It binds through LocalSocketStandIn.reachable, as the
// app's side connects (a test's files folder can be longer than a socket address holds).
package stubs.runtime

import java.io.DataInputStream
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class TextSocketStandIn(socket: File) : AutoCloseable {
    val texts: MutableList<String> = CopyOnWriteArrayList()
    private val address = LocalSocketStandIn.reachable(socket.path)
    private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)

    init {
        Files.deleteIfExists(address)
        server.bind(UnixDomainSocketAddress.of(address))
        thread(isDaemon = true, name = "text-socket-stand-in") {
            while (server.isOpen) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                client.use(::serve)
            }
        }
    }

    private fun serve(client: SocketChannel) = runCatching {
        val input = DataInputStream(Channels.newInputStream(client))
        val length = input.readInt()
        val answer = if (length == 0) 0 else {
            texts += String(ByteArray(length and Int.MAX_VALUE).also(input::readFully), Charsets.UTF_8)
            1
        }
        client.write(ByteBuffer.wrap(byteArrayOf(answer.toByte())))
    }

    override fun close() {
        server.close()
        Files.deleteIfExists(address)
    }
}

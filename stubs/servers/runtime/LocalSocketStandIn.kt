// Stand-in for android.net.LocalSocket's native socket (Robolectric runs the real class, whose
// connect fails with "socket not created"). A Robolectric shadow: a test lists it in
// @Config(shadows = [LocalSocketStandIn::class]). A FILESYSTEM address connects a Java 17
// UNIX-domain SocketChannel to that path; the streams read and write the channel directly, so one
// thread can read while another writes. The read timeout is kept but not applied. A path longer
// than a UNIX socket address holds (a test's files folder can be) is reached through a short link
// to its folder; a server in a test binds through [reachable] as well.
package stubs.runtime

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocalSocket::class)
class LocalSocketStandIn {
    private var channel: SocketChannel? = null
    private var closed = false
    private var timeout = 0

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        if (closed) throw IOException("socket closed")
        if (channel != null) throw IOException("already connected")
        val ch = SocketChannel.open(StandardProtocolFamily.UNIX)
        try {
            ch.connect(UnixDomainSocketAddress.of(reachable(endpoint.name)))
        } catch (e: Exception) {
            ch.close()
            throw IOException("connect failed: ${endpoint.name}", e)
        }
        channel = ch
    }

    @Implementation
    fun connect(endpoint: LocalSocketAddress, timeout: Int) = connect(endpoint)

    /** Takes [accepted], a connection LocalServerSocketStandIn accepted, as this socket's channel. */
    internal fun adopt(accepted: SocketChannel) { channel = accepted }

    private fun open(): SocketChannel = channel ?: throw IOException("socket not connected")

    @Implementation
    fun getInputStream(): InputStream {
        val ch = open()
        return object : InputStream() {
            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) <= 0) -1 else one[0].toInt() and 0xff
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (len == 0) return 0
                return ch.read(ByteBuffer.wrap(b, off, len))
            }

            override fun close() = this@LocalSocketStandIn.close()
        }
    }

    @Implementation
    fun getOutputStream(): OutputStream {
        val ch = open()
        return object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                val buf = ByteBuffer.wrap(b, off, len)
                while (buf.hasRemaining()) ch.write(buf)
            }

            override fun close() = this@LocalSocketStandIn.close()
        }
    }

    @Implementation
    fun setSoTimeout(n: Int) { timeout = n }

    @Implementation
    fun getSoTimeout(): Int = timeout

    @Implementation
    fun shutdownInput() { open().shutdownInput() }

    @Implementation
    fun shutdownOutput() { open().shutdownOutput() }

    @Implementation
    fun isConnected(): Boolean = channel?.isConnected == true

    @Implementation
    fun isClosed(): Boolean = closed

    @Implementation
    fun close() {
        closed = true
        channel?.close()
    }

    companion object {
        /** [path], or the same socket through a short link to its folder when the path is too long. */
        fun reachable(path: String): Path {
            if (path.toByteArray().size < 100) return Path.of(path)
            val file = File(path)
            val link = Path.of("/tmp", "ls-" + Integer.toHexString(file.parent.hashCode()))
            if (!Files.isSymbolicLink(link)) runCatching { Files.createSymbolicLink(link, file.parentFile.toPath()) }
            return link.resolve(file.name)
        }
    }
}

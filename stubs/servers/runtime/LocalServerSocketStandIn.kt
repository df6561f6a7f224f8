// Stand-in for android.net.LocalServerSocket's native socket (Robolectric runs the real class, whose
// bind fails with "socket not created"). A Robolectric shadow: a test lists it, with
// LocalSocketStandIn for the accepted sockets, in @Config(shadows = [...]). The abstract name the
// app binds becomes a UNIX-domain socket file of that name in the temp folder (Java 17 binds no
// abstract names); accept hands back a LocalSocket on the accepted channel; close removes the file.
package stubs.runtime

import android.net.LocalServerSocket
import android.net.LocalSocket
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(LocalServerSocket::class)
class LocalServerSocketStandIn {
    private var server: ServerSocketChannel? = null
    private var path: Path? = null

    @Implementation
    fun __constructor__(name: String) {
        val at = Path.of(System.getProperty("java.io.tmpdir"), name)
        Files.deleteIfExists(at)
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(at))
        path = at
    }

    @Implementation
    fun accept(): LocalSocket {
        val accepted = (server ?: throw IOException("socket not created")).accept()
        return LocalSocket().also { Shadow.extract<LocalSocketStandIn>(it).adopt(accepted) }
    }

    @Implementation
    fun close() {
        server?.close()
        path?.let(Files::deleteIfExists)
    }
}

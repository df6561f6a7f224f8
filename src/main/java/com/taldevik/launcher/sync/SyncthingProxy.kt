package com.taldevik.launcher.sync

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore

/**
 * A loopback HTTP bridge into syncthing's API. [url] is the WebView's whole interface to syncthing:
 * every request that arrives here is forwarded over the daemon's Unix socket with this process's
 * own API key, and the response is copied back.
 *
 * The key never reaches the page; the proxy refuses anything that doesn't carry [COOKIE] with the
 * current token.
 *
 * Deliberately small: one thread accepts, a worker per request, `Connection: close` both ways, no
 * keep-alive, chunking or pipelining. Each worker owns its own sockets, and reading the request
 * head has a time budget, so a stalled client holds up only its own worker.
 */
class SyncthingProxy(private val socket: File, private val auth: String) : Closeable {

    // Bound to loopback only, on an ephemeral port.
    private val server = ServerSocket(0, 16, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))

    // A token, not the key, is what the page presents: an XSS steals something worthless. It is
    // compared in constant time.
    private val token = SyncPrefs.randomToken()
    val url = "http://127.0.0.1:${server.getLocalPort()}/"
    val cookie = "$COOKIE=$token"

    // Bounds how many requests this proxy relays at once. At the cap a connection is dropped
    // rather than queued.
    private val workers = Semaphore(MAX_WORKERS)

    // Every live socket, in and out. Closed on shutdown, so no worker outlives the proxy.
    private val open = Collections.newSetFromMap(ConcurrentHashMap<Closeable, Boolean>())

    init {
        Thread({ accept() }, "syncthing-proxy").apply { isDaemon = true }.start()
    }

    override fun close() {
        runCatching { server.close() }
        for (leg in open) runCatching { leg.close() }
    }

    // A socket this proxy opens, registered before it is used. The closed-check covers the race
    // where shutdown drains the set before `add`: a socket left out of the set could otherwise
    // park with nobody holding it.
    private fun track(leg: Closeable) {
        open.add(leg)
        if (server.isClosed) runCatching { leg.close() }
    }

    private fun accept() {
        while (true) {
            val client = try { server.accept() } catch (_: Throwable) { return }
            if (!workers.tryAcquire()) { runCatching { client.close() }; continue }
            // Acquired but not yet owned by the thread that will release it: if registering or the
            // thread itself throws, the permit is released here.
            try {
                track(client)
                Thread({
                    try { serve(client) } finally { open.remove(client); workers.release() }
                }, "syncthing-proxy-request").apply { isDaemon = true }.start()
            } catch (_: Throwable) {
                open.remove(client)
                workers.release()
                runCatching { client.close() }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        runCatching {
            // A budget across the whole head, not per read: one byte a second earns no reset.
            val gate = HeadDeadline(client, client.getInputStream(), System.nanoTime() + HEAD_TIMEOUT_MS * 1_000_000L)
            val input = BufferedInputStream(gate, 8192)
            val request = SyncthingHttp.readLine(input) ?: return@runCatching
            val headers = SyncthingHttp.readHeaders(input)
            if (!authorized(headers)) { client.getOutputStream().write(FORBIDDEN); return@runCatching }
            // The relay may live as long as a large upload takes.
            gate.lift()

            LocalSocket().use { daemon ->
                track(daemon)
                // The daemon socket leaves the set when it leaves this frame.
                try { relay(client, input, request, headers, daemon) } finally { open.remove(daemon) }
            }
        }
    }

    private fun relay(
        client: Socket,
        input: InputStream,
        request: String,
        headers: List<Pair<String, String>>,
        daemon: LocalSocket,
    ) {
        daemon.connect(LocalSocketAddress(socket.path, LocalSocketAddress.Namespace.FILESYSTEM))

        val head = StringBuilder(request).append("\r\n")
        // Hop-by-hop and credential headers from the client are not forwarded.
        headers.filterNot { (name, _) -> name.lowercase() in DROPPED }.forEach { (name, value) ->
            // The proxy's own cookie is stripped before the request reaches the daemon.
            val forwarded = if (name.equals("Cookie", true)) withoutToken(value) else value
            if (forwarded.isNotEmpty()) head.append(name).append(": ").append(forwarded).append("\r\n")
        }
        head.append("Authorization: ").append(auth).append("\r\nConnection: close\r\n\r\n")
        daemon.getOutputStream().write(head.toString().toByteArray(Charsets.ISO_8859_1))

        // Upload on a second thread, so the response can stream back while the body is still sent.
        Thread({ runCatching { input.copyTo(daemon.getOutputStream()) } }, "syncthing-proxy-body")
            .apply { isDaemon = true }.start()

        daemon.getInputStream().copyTo(client.getOutputStream())
    }

    private fun cookies(header: String) = header.split(';').map { it.trim() }

    private fun authorized(headers: List<Pair<String, String>>): Boolean {
        val sent = headers.filter { it.first.equals("Cookie", true) }.flatMap { cookies(it.second) }
        return sent.any {
            MessageDigest.isEqual(it.toByteArray(Charsets.UTF_8), cookie.toByteArray(Charsets.UTF_8))
        }
    }

    private fun withoutToken(header: String) =
        cookies(header).filterNot { it.startsWith("$COOKIE=") }.joinToString("; ")

    /** A read budget for the request head, lifted once the head is in, before a body that may
     *  take as long as a large upload. */
    private class HeadDeadline(
        private val client: Socket,
        input: InputStream,
        private val until: Long,
    ) : FilterInputStream(input) {
        @Volatile private var lifted = false

        fun lift() { lifted = true; client.soTimeout = 0 }

        override fun read() = guarded { super.read() }
        override fun read(b: ByteArray, off: Int, len: Int) = guarded { super.read(b, off, len) }

        private inline fun guarded(read: () -> Int): Int {
            if (!lifted) {
                val left = (until - System.nanoTime()) / 1_000_000
                if (left <= 0) throw SocketTimeoutException("request head took too long")
                client.soTimeout = left.toInt()
            }
            return read()
        }
    }

    private companion object {
        /** The name of the cookie the page carries. */
        const val COOKIE = "taldevik-proxy"
        /** How many requests may be relayed at once. */
        const val MAX_WORKERS = 16
        /** Connection-scoped or credential headers that are not forwarded to the daemon. */
        val DROPPED = setOf(
            "authorization", "x-api-key", "connection", "proxy-connection", "keep-alive", "upgrade",
        )
        /** Budget for reading the whole request head. */
        const val HEAD_TIMEOUT_MS = 10_000
        val FORBIDDEN =
            "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                .toByteArray(Charsets.UTF_8)
    }
}

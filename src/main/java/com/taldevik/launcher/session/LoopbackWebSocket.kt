package com.taldevik.launcher.session

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale

/**
 * A minimal RFC 6455 client for a loopback connection: text messages in, text
 * messages out. It keeps a real HTTP/1.1 upgrade, per-frame payload masking
 * and the close handshake.
 */
class LoopbackWebSocket(
    port: Int,
    path: String = "/",
    connectTimeoutMs: Int = 1_000,
    readTimeoutMs: Int = 0,
) : AutoCloseable {
    private val socket = Socket()
    private val random = SecureRandom()

    private val out: OutputStream
    private val input: DataInputStream

    private var closeSent = false

    init {
        // Every stream is acquired inside the try, so a throw after connect()
        // never leaks a half-open socket.
        try {
            socket.connect(InetSocketAddress("", port), connectTimeoutMs)

            // A server that accepts and then goes silent must cost a timeout,
            // not a hang.
            socket.soTimeout = UPGRADE_TIMEOUT_MS
            socket.tcpNoDelay = true

            out = socket.getOutputStream()
            val stream = socket.getInputStream()
            input = DataInputStream(stream as? BufferedInputStream ?: BufferedInputStream(stream, 8192))

            handshake(port, path, readTimeoutMs)
        } catch (e: Exception) {
            runCatching { socket.close() }
            throw e
        }
    }

    private fun handshake(port: Int, path: String, readTimeoutMs: Int) {
        val key = Base64.getEncoder()
            .encodeToString(ByteArray(16).also(random::nextBytes))

        val request = buildString {
            append("GET ").append(path).append(" HTTP/1.1\r\n")
            append("Host: 127.0.0.1:").append(port).append("\r\n")
            append("Upgrade: websocket\r\n")
            append("Connection: Upgrade\r\n")
            append("Sec-WebSocket-Key: ").append(key).append("\r\n")
            append("Sec-WebSocket-Version: 13\r\n")
            append("\r\n")
        }
        out.write(request.toByteArray(Charsets.UTF_8))
        out.flush()

        val status = line(input) ?: throw IOException("no upgrade response")
        if (status.split(*charArrayOf()).getOrNull(1) != "101") {
            throw IOException("upgrade refused: $status")
        }

        val headers = HashMap<String, String>()
        while (true) {
            val h = line(input) ?: throw IOException("upgrade cut short")
            if (h.isEmpty()) break
            val colon = h.indexOf(':')
            if (colon > 0) {
                headers[h.substring(0, colon).trim().lowercase(Locale.ROOT)] =
                    h.substring(colon + 1).trim()
            }
        }

        // The upgrade only counts when the headers and the accept value match
        // the key that was sent.
        val upgrade = headers["upgrade"]
        val connection = headers["connection"]
        val acceptOk = upgrade.equals("websocket", ignoreCase = true) &&
            connection != null &&
            connection.split(',').any { it.trim().equals("upgrade", ignoreCase = true) } &&
            headers["sec-websocket-accept"] == accept(key)
        if (!acceptOk) throw IOException("bad upgrade headers")

        // After the upgrade, frames use the caller's read timeout.
        socket.soTimeout = readTimeoutMs
    }

    @Synchronized
    fun send(text: String) = frame(OP_TEXT, text.toByteArray(Charsets.UTF_8))

    /**
     * Blocks for the next text message. Answers a ping on the way and treats a
     * close frame as end-of-stream rather than an error.
     *
     * Returns null on close or end of stream and throws on anything oversized.
     */
    fun receive(): String? {
        val message = ByteArrayOutputStream()

        while (true) {
            val head = input.read()
            if (head < 0) return null
            val lenByte = input.read()
            if (lenByte < 0) return null

            val fin = head and 0x80 != 0
            val opcode = head and 0x0F
            val masked = lenByte and 0x80 != 0

            var length = (lenByte and 0x7F).toLong()
            if (length == 126L) {
                length = input.readUnsignedShort().toLong()
            } else if (length == 127L) {
                // A negative 64-bit length is refused by the check below.
                length = input.readLong()
            }
            if (length < 0 || length > MAX_FRAME) throw IOException("frame too large")

            // A masked frame is unmasked rather than refused; the key has to be
            // read off the wire before the payload either way.
            val mask = if (masked) ByteArray(4).also(input::readFully) else null
            val payload = ByteArray(length.toInt())
            input.readFully(payload)
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()

            when (opcode) {
                OP_TEXT, 0x0, OP_BINARY -> {
                    message.write(payload)
                    if (message.size() > MAX_FRAME) throw IOException("message too large")
                    // Continuation frames are appended until FIN.
                    if (fin) return message.toString(Charsets.UTF_8.name())
                }

                OP_PING -> synchronized(this) { frame(OP_PONG, payload) }

                OP_CLOSE -> {
                    // Echo the close code, then report end-of-stream.
                    sendClose(payload.copyOf(minOf(2, payload.size)))
                    return null
                }

                // Pongs and anything unknown are ignored.
                else -> {}
            }
        }
    }

    private fun frame(opcode: Int, payload: ByteArray) {
        val mask = ByteArray(4).also(random::nextBytes)

        val buf = ByteArrayOutputStream(payload.size + 14)
        buf.write(0x80 or opcode) // FIN, no fragmentation

        when {
            payload.size < 126 -> buf.write(0x80 or payload.size)
            payload.size < 0x1_0000 -> {
                buf.write(0x80 or 126)
                buf.write(payload.size ushr 8)
                buf.write(payload.size and 0xFF)
            }

            else -> {
                buf.write(0x80 or 127)
                for (shift in 56 downTo 0 step 8) buf.write(((payload.size.toLong() ushr shift) and 0xFF).toInt())
            }
        }

        buf.write(mask)
        for (i in payload.indices) buf.write((payload[i].toInt() xor mask[i % 4].toInt()) and 0xFF)

        out.write(buf.toByteArray())
        out.flush()
    }

    /** Reads one header line; null when the stream ends before any byte. */
    private fun line(stream: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val read = stream.read()
            if (read < 0) {
                return if (buf.size() == 0) null else buf.toString(Charsets.UTF_8.name())
            }
            if (read == '\n'.code) {
                return buf.toString(Charsets.UTF_8.name()).trimEnd(*charArrayOf())
            }
            if (buf.size() > 8192) throw IOException("header line too long")
            buf.write(read)
        }
    }

    private fun sendClose(payload: ByteArray) {
        synchronized(this) {
            if (closeSent) return
            closeSent = true
            runCatching { frame(OP_CLOSE, payload) }
        }
    }

    override fun close() {
        sendClose(ByteArray(0))
        runCatching { socket.close() }
    }

    companion object {
        private const val OP_TEXT = 0x1
        private const val OP_BINARY = 0x2
        private const val OP_CLOSE = 0x8
        private const val OP_PING = 0x9
        private const val OP_PONG = 0xA

        // Bound on the upgrade exchange, so a silent server can't wedge the caller.
        const val UPGRADE_TIMEOUT_MS = 3_000

        // Per-frame and per-message cap.
        const val MAX_FRAME = 16L * 1024 * 1024

        fun accept(key: String): String {
            val sha = MessageDigest.getInstance("SHA-1")
                .digest((key + "").toByteArray(Charsets.UTF_8))
            return Base64.getEncoder().encodeToString(sha)
        }
    }
}

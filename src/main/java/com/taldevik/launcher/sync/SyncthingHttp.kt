/*
 * Speaks just enough HTTP/1.1 over raw streams for one request and one response per connection.
 * writeRequest sends a fixed head with Host and Content-Length plus the caller's headers.
 * readResponse takes the status code, collects headers through readHeaders and readLine, and picks
 * the body framing: chunked, Content-Length, or everything until end of stream. Reads are bounded
 * by line length and header count, and short or malformed input ends in an IOException.
 */
package com.taldevik.launcher.sync

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Minimal HTTP/1.1 request writer and response reader.
 * Requests send `Connection: close`, so a body without a length ends at EOF.
 */
object SyncthingHttp {
    private const val LINE_LIMIT = 16_384
    private const val HEADER_LIMIT = 100

    fun writeRequest(
        out: OutputStream,
        method: String,
        path: String,
        headers: List<Pair<String, String>>,
        body: ByteArray?,
    ) {
        val head = buildString {
            append("$method $path HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n")
            for ((name, value) in headers) append("$name: $value\r\n")
            // Content-Length is always sent, as 0 when there is no body, and it follows the
            // caller's headers.
            append("Content-Length: ${body?.size ?: 0}\r\n\r\n")
        }
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        body?.let(out::write)
        out.flush()
    }

    fun readResponse(input: InputStream): Pair<Int, String> {
        val status = readLine(input) ?: throw IOException("no response")
        // For the line HTTP/1.1 200 OK, the second space-separated token gives 200.
        val code = status.split(' ').getOrNull(1)?.toIntOrNull()
            ?: throw IOException("bad status line: $status")
        val headers = readHeaders(input)
        val body = when {
            // Chunked framing wins over Content-Length when both headers are present.
            headers.header("Transfer-Encoding")?.contains("chunked", true) == true -> chunked(input)
            headers.header("Content-Length") != null -> exactly(input, headers.header("Content-Length")!!.trim().toInt())
            else -> input.readBytes()
        }
        return code to String(body, Charsets.UTF_8)
    }

    /** Last value of a header, matched case-insensitively. */
    private fun List<Pair<String, String>>.header(name: String): String? =
        lastOrNull { it.first.equals(name, ignoreCase = true) }?.second

    /** A line without its terminator, or null at a clean end of stream. */
    fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            if (byte == -1) break
            if (byte == '\n'.code) {
                return line.toString("ISO-8859-1").removeSuffix("\r")
            }
            // The check runs before each write, so a line may hold up to 16384 bytes and the next
            // byte throws.
            if (line.size() >= LINE_LIMIT) throw IOException("line too long")
            line.write(byte)
        }
        // End of stream with no bytes read counts as a clean end, while a partial line without a
        // newline is an error.
        if (line.size() == 0) return null
        throw IOException("truncated line")
    }

    fun readHeaders(input: InputStream): List<Pair<String, String>> {
        val headers = mutableListOf<Pair<String, String>>()
        while (true) {
            val line = readLine(input) ?: throw IOException("truncated headers")
            if (line.isEmpty()) return headers
            if (headers.size >= HEADER_LIMIT) throw IOException("too many headers")
            val colon = line.indexOf(':')
            // A colon at index 0 means an empty header name, which is rejected like a line with no
            // colon.
            if (colon <= 0) throw IOException("bad header: $line")
            headers += line.substring(0, colon).trim() to line.substring(colon + 1).trim()
        }
    }

    private fun chunked(input: InputStream): ByteArray {
        val body = ByteArrayOutputStream()
        while (true) {
            // The size is hexadecimal and any chunk extension after a semicolon is ignored, so
            // 1a;foo gives 26.
            val size = readLine(input)?.substringBefore(';')?.trim()
                ?.toIntOrNull(16) ?: throw IOException("bad chunk size")
            if (size == 0) break
            body.write(exactly(input, size))
            readLine(input) // trailing CRLF
        }
        // Lines are read until an empty line or end of stream, which consumes the blank line
        // ending the message.
        while (!readLine(input).isNullOrEmpty()) Unit // trailers, discarded
        return body.toByteArray()
    }

    private fun exactly(input: InputStream, size: Int): ByteArray {
        val buffer = ByteArray(size)
        var filled = 0
        while (filled < size) {
            // read may return fewer bytes than asked, so the loop continues from the filled offset
            // until the buffer is full.
            val n = input.read(buffer, filled, size - filled)
            if (n == -1) throw IOException("truncated body")
            filled += n
        }
        return buffer
    }
}

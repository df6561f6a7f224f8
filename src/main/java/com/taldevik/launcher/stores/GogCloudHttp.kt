package com.taldevik.launcher.stores

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// The HTTP helpers GogCloud talks to GOG's cloud storage with.

/** A request to [url] with the bearer [token]; the address goes through [StoreHosts]. */
internal fun open(url: String, method: String, token: String, userAgent: String): HttpURLConnection =
    (URL(StoreHosts.url(url)).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 20_000
        readTimeout = 60_000
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("User-Agent", userAgent)
    }

/** The whole response body. */
internal fun body(c: HttpURLConnection): ByteArray = c.inputStream.use { it.readBytes() }

/** The start of an error body: up to [CLOUD_ERROR_CHARS] characters, and whether there was more. */
internal class CloudErrorPrefix(val text: String, val truncated: Boolean) {
    fun snippet(): String = if (truncated) "$text…" else text
}

private const val CLOUD_ERROR_CHARS = 512

internal fun cloudErrorPrefix(stream: InputStream?): CloudErrorPrefix {
    if (stream == null) return CloudErrorPrefix("", false)
    val bytes = stream.use { s ->
        val buf = ByteArray(CLOUD_ERROR_CHARS + 1)
        var n = 0
        while (n < buf.size) {
            val r = s.read(buf, n, buf.size - n)
            if (r < 0) break
            n += r
        }
        buf.copyOf(n)
    }
    val truncated = bytes.size > CLOUD_ERROR_CHARS
    return CloudErrorPrefix(bytes.copyOf(minOf(bytes.size, CLOUD_ERROR_CHARS)).decodeToString().trim(), truncated)
}

/** The error body's start, or "" when it cannot be read. */
internal fun errorSnippet(c: HttpURLConnection): String =
    runCatching { cloudErrorPrefix(c.errorStream).snippet() }.getOrDefault("")

/** The failure of one cloud operation, naming the file when there is one. */
internal fun httpFailure(op: String, name: String?, code: Int, snippet: String): IOException =
    IOException("GOG cloud $op${name?.let { " file=$it" } ?: ""} HTTP $code${if (snippet.isNotEmpty()) ": $snippet" else ""}")

/** An HTTP date header in milliseconds, or -1. */
internal fun httpDate(value: String?): Long {
    if (value.isNullOrBlank()) return -1L
    return runCatching {
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }.parse(value)!!.time
    }.getOrDefault(-1L)
}

/** An ISO-8601 date-time in milliseconds, or -1. */
internal fun isoDate(value: String?): Long {
    if (value.isNullOrBlank()) return -1L
    return runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrDefault(-1L)
}

/** [ms] as GOG Galaxy writes the local modified time: ISO-8601 in UTC with an offset. */
internal fun gogStamp(ms: Long): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx", Locale.US)
        .format(Date(ms).toInstant().atOffset(ZoneOffset.UTC))

/**
 * The listing's names relative to the save location, and the location prefix they were found
 * under. With no [location], a first folder shared by every name is taken as the prefix.
 */
internal fun gogRelativeNames(raw: List<CloudFile>, location: String?): Pair<String?, List<CloudFile>> {
    val prefix = location?.trim('/')?.ifEmpty { null }
        ?: raw.map { it.name.substringBefore('/', "") }.distinct().singleOrNull()?.ifEmpty { null }
        ?: return null to raw
    val files = raw.map { f ->
        if (f.name.startsWith("$prefix/")) CloudFile(f.name.removePrefix("$prefix/"), f.modifiedMs, f.hash, f.readLink)
        else f
    }
    return prefix to files
}

/** The body GOG stores: gzip, with no name or time in its header so equal data gives an equal MD5. */
internal fun ByteArray.gzipGogPut(): ByteArray {
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { it.write(this) }
    return out.toByteArray()
}

/** A downloaded body as the save's bytes: gunzipped when it is gzip (by header or magic). */
internal fun gogDecodeCloudBody(buf: ByteArray, encoding: String?): ByteArray {
    val gzip = encoding?.contains("gzip", ignoreCase = true) == true ||
        (buf.size >= 2 && buf[0] == 0x1f.toByte() && buf[1] == 0x8b.toByte())
    if (!gzip) return buf
    return GZIPInputStream(buf.inputStream()).use { it.readBytes() }
}

/** Gzips this file into [dest], returning the compressed length, the MD5 of the raw file and
 *  the MD5 of the compressed body (the upload's ETag). */
internal fun File.gzipFile(dest: File): GzipFile {
    val raw = MessageDigest.getInstance("MD5")
    val packed = MessageDigest.getInstance("MD5")
    DigestOutputStream(dest.outputStream(), packed).use { sink ->
        GZIPOutputStream(sink).use { gz ->
            inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    raw.update(buf, 0, n)
                    gz.write(buf, 0, n)
                }
            }
        }
    }
    fun hex(d: MessageDigest) = d.digest().joinToString("") { "%02x".format(it) }
    return GzipFile(dest.length(), hex(raw), hex(packed))
}

/*
 * Implements CloudTransport against GOG cloud storage for one user and client. list reads the
 * index as JSON or as plain lines and normalises timestamps. It then passes names through
 * gogRelativeNames, which also yields the prefix that cloudKey puts before every later per-file
 * path, so list should run before get, put or details. Uploads gzip the data and send a hash as
 * Etag along with the local modified time, then read the server time back through details.
 */
package com.taldevik.launcher.stores

import java.io.File
import java.io.IOException
import java.io.InputStream
import org.json.JSONArray

/** GOG Cloud save transport over the shared credentialed store HTTP layer. */
internal class GogCloud(
  private val userId: String,
  private val clientId: String,
  private val token: String,
  private val location: String? = null,
  baseUrl: String? = null,
  private val tempDir: File? = null,
) : CloudTransport {
  private val base = baseUrl ?: "https://cloudstorage.gog.com/v1/$userId/$clientId"
  private val ua = "GOGGalaxyCommunicationService/2.0.13.27 (Windows_32bit) dont_sync_marker/true installation_source/gog"
  /**
   * Starts from location and is replaced on every list, so per-file paths follow the folder that
   * list last found.
   */
  private var prefix: String? = location?.let { "$it/" }

  /**
   * URLEncoder form-encodes and turns spaces into '+', which are swapped for %20 to suit a URL
   * path, e.g. "My Save" becomes "My%20Save"; slashes in the prefix also become %2F.
   */
  private fun key(name: String): String {
    val v = java.net.URLEncoder.encode(name, "UTF-8")
    return v.replace("+", "%20")
  }
  private fun cloudKey(name: String): String = key((prefix ?: "") + name)

  /**
   * A file counts as deleted when its hash equals this fixed marker hash, compared
   * case-insensitively.
   */
  override fun deleted(file: CloudFile): Boolean = file.md5.equals("aadd86936a80ee8a369579c3926f1b3c", ignoreCase = true)

  override fun list(): List<CloudFile> {
    val c = open(base, "GET", token, ua)
    c.setRequestProperty("Accept", "application/json")
    val code = c.responseCode
    // A 404 is read as nothing stored yet.
    if (code == 404) { c.disconnect(); return emptyList() }
    if (code !in 200..299) {
      val body = runCatching { cloudErrorPrefix(c.errorStream) }.getOrDefault(CloudErrorPrefix("", false))
      c.disconnect()
      // Error bodies containing these markers mean cloud saves are off for this client.
      if ("not_enabled_for_client" in body.text || "disabled" in body.text) throw NoCloudSaves()
      throw httpFailure("list", null, code, body.snippet())
    }
    val body = body(c).decodeToString().trim(); c.disconnect()
    if (body.isEmpty() || body == "[]") return emptyList()
    // A JSON array gives objects with name, last_modified and hash, and entries without a name are
    // dropped; any other body holds one name per line with unknown time -1.
    val files = if (body.startsWith("[")) JSONArray(body).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.mapNotNull { o ->
      val name = o.optString("name").ifEmpty { return@mapNotNull null }
      val lm = o.optLong("last_modified", 0L)
      val iso = isoDate(o.optString("last_modified").ifEmpty { null })
      // Timestamps up to 1e12 are seconds; otherwise fall back to the ISO date form.
      val ms = if (lm > 1_000_000_000_000L) lm else if (lm > 0) lm * 1000 else iso.takeIf { it > 0 } ?: -1L
      CloudFile(name, ms, o.optString("hash").trim().ifEmpty { null })
    } else body.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { CloudFile(it, -1L) }
    return relative(files)
  }

  private fun relative(raw: List<CloudFile>): List<CloudFile> {
    val (nextPrefix, files) = gogRelativeNames(raw, location)
    prefix = nextPrefix?.let { "$it/" }
    return files
  }

  override fun details(file: CloudFile) {
    // Skips the HEAD request when both time and hash are already known.
    if (file.modifiedMs > 0L && file.md5 != null) return
    val c = open(base + "/" + cloudKey(file.name), "HEAD", token, ua)
    if (c.responseCode in 200..299) {
      httpDate(c.getHeaderField("Last-Modified")).takeIf { it > 0 }?.let { file.modifiedMs = it }
      // The ETag has its quotes stripped and is taken as the file's md5.
      c.getHeaderField("ETag")?.replace("\"", "")?.trim()?.takeIf { it.isNotEmpty() }?.let { file.md5 = it }
    }
    c.disconnect()
  }

  override fun get(file: CloudFile): Pair<ByteArray, Long> {
    val c = open(base + "/" + cloudKey(file.name), "GET", token, ua)
    // Asks for the stored bytes unchanged; gogDecodeCloudBody then undoes whatever
    // Content-Encoding the server reports.
    c.setRequestProperty("Accept-Encoding", "identity")
    val code = c.responseCode
    if (code !in 200..299) { val snippet = errorSnippet(c); c.disconnect(); throw httpFailure("get", file.name, code, snippet) }
    val lastModified = httpDate(c.getHeaderField("Last-Modified"))
    val enc = c.getHeaderField("Content-Encoding")
    val buf = try { body(c) } finally { c.disconnect() }
    try {
      return gogDecodeCloudBody(buf, enc) to lastModified
    } catch (e: IOException) {
      throw IOException("GOG cloud get file=${file.name} bytes=${buf.size} encoding=$enc", e)
    }
  }

  override fun put(files: Map<String, ByteArray>, modifiedMs: Map<String, Long>): Map<String, Long> =
    files.mapValues { (name, data) ->
      val comp = data.gzipGogPut()
      // The gzip is built in memory and its own md5 becomes the Etag; a missing time defaults to
      // now.
      putBody(name, comp.inputStream(), comp.size.toLong(), comp.md5Hex(), modifiedMs[name] ?: System.currentTimeMillis())
    }

  override fun putFiles(files: Map<String, File>, modifiedMs: Map<String, Long>): Map<String, CloudPut> =
    files.mapValues { (name, file) ->
      val comp = try {
        tempDir?.mkdirs()
        // A null tempDir makes createTempFile use the system temp folder.
        File.createTempFile("gog-cloud-", ".gz", tempDir)
      } catch (e: IOException) {
        throw IOException("GOG cloud put file=$name temp file", e)
      }
      try {
        val encoded = file.gzipFile(comp)
        CloudPut(
          putBody(name, comp.inputStream(), encoded.length, encoded.etag, modifiedMs[name] ?: file.lastModified()),
          encoded.rawMd5,
        )
      } finally {
        // The temp file is removed whether or not the upload succeeds.
        comp.delete()
      }
    }

  private fun putBody(name: String, source: InputStream, length: Long, etag: String, modified: Long): Long {
    val c = open(base + "/" + cloudKey(name), "PUT", token, ua)
    return try {
      c.doOutput = true
      c.setRequestProperty("Content-Type", "application/octet-stream")
      c.setRequestProperty("Content-Encoding", "gzip")
      c.setRequestProperty("Etag", etag)
      c.setRequestProperty("X-Object-Meta-LocalLastModified", gogStamp(modified))
      c.setRequestProperty("X-Object-Meta-User-Agent", ua)
      // Fixed-length streaming means length must exactly match the bytes that source yields.
      c.setFixedLengthStreamingMode(length)
      try {
        c.outputStream.use { out -> source.use { it.copyTo(out, 64 * 1024) } }
      } catch (e: IOException) {
        // The response code is appended to the message when one can be read.
        throw IOException("GOG cloud put file=$name bytes=$length${runCatching { c.responseCode }.getOrNull()?.let { " HTTP $it" } ?: ""}", e)
      }
      val code = c.responseCode
      if (code !in 200..299) throw httpFailure("put", name, code, errorSnippet(c))
      // A fresh entry with time -1 forces details to HEAD the new object, so the result is the
      // server's Last-Modified, or -1 if that lookup fails.
      CloudFile(name, -1).also(::details).modifiedMs
    } finally {
      c.disconnect()
    }
  }
}

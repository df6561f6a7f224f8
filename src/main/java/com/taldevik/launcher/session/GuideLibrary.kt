package com.taldevik.launcher.session

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** On-disk store for per-game saved guides (archived pages) and pinned
 *  map images. Everything lives under filesDir/guides/<game>/. */
object GuideLibrary {

    private val IMAGE_TYPES = mapOf(
        "image/png" to "png",
        "image/jpeg" to "jpg",
        "image/webp" to "webp",
        "image/gif" to "gif",
    )
    private const val MAX_MAP_BYTES = 40L * 1024 * 1024
    private const val MAX_REDIRECTS = 5

    private fun dir(context: Context, game: String, kind: String): File =
        File(context.filesDir, "guides/${game.replace(Regex("[^A-Za-z0-9._-]"), "_")}/$kind")

    // ---- saved guides ----

    /** Fresh file path for an in-page archive save. */
    fun savedFile(context: Context, game: String): File {
        val d = dir(context, game, "saved")
        d.mkdirs()
        return File(d, "${System.currentTimeMillis()}.mht")
    }

    /** Saved guides carry a tiny sidecar with the title + source URL. */
    fun recordSaved(file: File, title: String, url: String) {
        runCatching {
            File(file.path.removeSuffix(".mht") + ".json")
                .writeText(JSONObject().put("title", title).put("url", url).toString())
        }
    }

    data class Saved(val file: File, val title: String, val url: String)

    /** Newest first; titles fall back to the file name. */
    fun saved(context: Context, game: String): List<Saved> {
        val d = dir(context, game, "saved")
        /**
         * Zero-length archives are skipped.
         */
        return (d.listFiles { f -> f.name.endsWith(".mht") && f.length() > 0 } ?: emptyArray())
            .sortedByDescending { it.lastModified() }
            .map { f ->
                val meta = runCatching { JSONObject(File(f.path.removeSuffix(".mht") + ".json").readText()) }.getOrNull()
                Saved(
                    file = f,
                    title = meta?.optString("title")?.takeIf { it.isNotEmpty() } ?: f.nameWithoutExtension,
                    url = meta?.optString("url") ?: "",
                )
            }
    }

    /** True only for files this store owns AND that are actually archives. */
    fun isSaved(context: Context, file: File): Boolean {
        // canonicalPath resolves ".." and symlinks; the trailing separator keeps a sibling such as
        // "guides2" from matching.
        val canon = file.canonicalPath
        return canon.startsWith(File(context.filesDir, "guides").canonicalPath + File.separator) &&
            file.name.endsWith(".mht")
    }

    /** Removes an entry plus the sidecar metadata/markers if any. */
    fun delete(file: File) {
        file.delete()
        File(file.path.removeSuffix(".mht") + ".json").delete()
        // Map markers are keyed on the full file name, e.g. "123.png.markers.json".
        File("${file.path}.markers.json").delete()
    }

    // ---- pinned maps ----

    data class PinnedMap(val file: File, val markers: List<Pair<Float, Float>>)

    fun maps(context: Context, game: String): List<PinnedMap> {
        val d = dir(context, game, "maps")
        /**
         * Matching on image extensions leaves out ".part" temp files and ".markers.json" sidecars.
         */
        return (d.listFiles { f -> f.extension in IMAGE_TYPES.values } ?: emptyArray())
            .sortedByDescending { it.lastModified() }
            .map { f -> PinnedMap(f, markers(f)) }
    }

    /** Marker (x, y) pairs from the map's sidecar; empty if missing or unreadable. */
    fun markers(map: File): List<Pair<Float, Float>> =
        runCatching {
            val arr = JSONArray(File("${map.path}.markers.json").readText())
            List(arr.length()) { i ->
                val p = arr.getJSONArray(i)
                // Each entry is an [x, y] array; one malformed entry drops every marker.
                p.getDouble(0).toFloat() to p.getDouble(1).toFloat()
            }
        }.getOrDefault(emptyList())

    fun saveMarkers(map: File, markers: List<Pair<Float, Float>>) {
        runCatching {
            File("${map.path}.markers.json").writeText(
                JSONArray(markers.map { JSONArray(listOf(it.first.toDouble(), it.second.toDouble())) }).toString()
            )
        }
    }

    /**
     * Opens the URL, walking redirects by hand so the session cookies only
     * go to the original host. Null when a redirect has no usable http(s)
     * target or the hop limit runs out.
     */
    @Throws(IOException::class)
    private fun openMap(url: String, cookies: String?): HttpURLConnection? {
        val host = URL(url).host
        var current = URL(url)
        // One initial request plus up to MAX_REDIRECTS hops.
        repeat(MAX_REDIRECTS + 1) {
            val c = (current.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 30_000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) TaldeVik")
                // Cookies only for its own host.
                if (current.host.equals(host, ignoreCase = true) &&
                    !cookies.isNullOrEmpty()) setRequestProperty("Cookie", cookies)
            }
            val code = c.responseCode
            // Any non-3xx status is returned as is, including errors; the caller checks for 200.
            if (code !in 300..399) return c
            val loc = c.getHeaderField("Location")
            c.disconnect()
            // Resolved against the current hop, so relative Location values such as "/img/a.png"
            // work.
            val next = loc?.let { runCatching { URL(current, it) }.getOrNull() }
            if (next == null || (next.protocol != "https" && next.protocol != "http")) return null
            current = next
        }
        return null
    }

    /**
     * Downloads an image as a pinned map. Null on anything not vetted: not
     * http(s), non-200, oversized, or not one of the known image types.
     */
    fun pin(context: Context, game: String, url: String, cookies: String?): File? {
        return runCatching {
            // Inside the inline runCatching, this returns from pin itself.
            if (!url.startsWith("https://") && !url.startsWith("http://")) return null
            val c = openMap(url, cookies) ?: return null
            try {
                if (c.responseCode != 200) return null
                // Drops parameters and case, so "image/PNG; charset=x" maps to "png".
                val ext = IMAGE_TYPES[c.contentType?.substringBefore(';')?.trim()?.lowercase()] ?: return null
                // Without a Content-Length header this reads -1 and passes; the byte count in the
                // copy loop enforces the cap in that case.
                if (c.contentLengthLong > MAX_MAP_BYTES) return null
                val d = dir(context, game, "maps")
                d.mkdirs()
                val out = File(d, "${System.currentTimeMillis()}.$ext")
                // Stream to a temp file, rename only on success — a partial
                // download must never become a pinned map.
                val tmp = File(out.path + ".part")
                try {
                    c.inputStream.use { input ->
                        tmp.outputStream().use { o ->
                            val buf = ByteArray(64 * 1024)
                            var total = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                total += n
                                // Returning here still runs both finally blocks, so the partial
                                // .part file is deleted and the connection closed.
                                if (total > MAX_MAP_BYTES) return null
                                o.write(buf, 0, n)
                            }
                        }
                    }
                    if (tmp.renameTo(out)) out else null
                } finally {
                    // After a successful rename the .part file no longer exists, so this only
                    // removes leftovers from failed or aborted downloads.
                    tmp.delete()
                }
            } finally {
                c.disconnect()
            }
        }.getOrNull()
    }

    /** Drop the whole per-game guide store. */
    fun clear(context: Context, game: String) {
        // Must sanitize the game name exactly as dir() does, or the wrong directory is removed.
        File(context.filesDir, "guides/${game.replace(Regex("[^A-Za-z0-9._-]"), "_")}").deleteRecursively()
    }
}

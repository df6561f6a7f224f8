/*
 * Resolves a chain of patch builds between two itch build ids and downloads their files. path
 * parses both ids, asks the API for an upgrade path and hands the reply to steps. For each build
 * after the start, steps records the chosen patch file, its size and a signature file id, fetching
 * file lists through filesOf when a build lacks them. fileUrl forms download URLs from those ids.
 * download then streams one URL into a local file through save, with cancellation checks and
 * cumulative progress.
 */
package com.taldevik.launcher.stores.itch

import com.taldevik.launcher.stores.StoreHosts
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object ItchBuilds {
    private const val BASE = "https://api.itch.io"
    /**
     * A chain longer than this many builds makes steps return null.
     */
    private const val MAX_STEPS = 4

    /**
     * signatureFile is 0 when a build has no uploaded signature file of an accepted sub type.
     */
    class Step(
        val buildId: Long,
        val patchFile: Long,
        val patchSize: Long,
        val signatureFile: Long,
    )

    // The build id may arrive as a number or as a digit string; both are accepted.
    fun buildId(upload: JSONObject): String {
        val raw = upload.opt("build_id") ?: upload.opt("buildId")
        /**
         * A fractional number is truncated, so 3.9 becomes 3; "-5", "4a", an empty string, zero
         * and any other type all end as the empty string.
         */
        val n = when (raw) {
            is Number -> raw.toLong()
            is String -> if (raw.all { it.isDigit() }) raw.toLongOrNull() else null
            else -> return ""
        }
        return if (n != null && n > 0) n.toString() else ""
    }

    fun path(key: String, from: String, to: String, downloadKeyId: String): List<Step>? {
        // Non-numeric ids make the lookup return null before any request is sent.
        val f = from.toLongOrNull() ?: return null
        val t = to.toLongOrNull() ?: return null
        val reply = ItchApi.get("/builds/$f/upgrade-paths/$t${keyQuery(downloadKeyId)}", key) ?: return null
        return steps(reply, f, t) { filesOf(key, it, downloadKeyId) }
    }

    // Drops the starting build; the remaining chain must be non-empty, at most MAX_STEPS long and end on the target.
    fun steps(reply: JSONObject, fromId: Long, toId: Long, filesFor: (JSONObject) -> JSONArray?): List<Step>? {
        val upgrade = reply.optJSONObject("upgrade_path")
            ?: reply.optJSONObject("upgradePath")
            ?: return null
        val array = upgrade.optJSONArray("builds") ?: return null
        val builds = (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        // Every entry whose id equals fromId is removed. For builds [10, 11, 12] going from 10 to
        // 12, steps are produced for 11 and 12.
        val ordered = builds.filterNot { it.optLong("id") == fromId }
        if (ordered.isEmpty() || ordered.size > MAX_STEPS || ordered.last().optLong("id") != toId) return null
        val result = ordered.map { build ->
            val files = filesFor(build) ?: return null
            val patch = pick(files, "patch") ?: return null
            val signature = pick(files, "signature")
            Step(
                buildId = build.optLong("id"),
                patchFile = patch.optLong("id"),
                patchSize = patch.optLong("size"),
                signatureFile = signature?.optLong("id") ?: 0,
            )
        }
        // Only the final step must carry a signature; earlier steps may keep signatureFile 0.
        return if (result.last().signatureFile > 0) result else null
    }

    fun fileUrl(buildId: Long, fileId: Long, downloadKeyId: String): String =
        "$BASE/wharf/builds/$buildId/files/$fileId/download${keyQuery(downloadKeyId)}"

    // A redirect is followed only to an https target, and that second request is sent without the bearer token.
    fun download(url: String, key: String, target: File, cancelled: AtomicBoolean, progress: (Long) -> Unit): Boolean {
        var conn = open(url, key)
        try {
            val status = conn.responseCode
            val location = conn.getHeaderField("Location")
            if (status in 300..399 && location != null) {
                conn.disconnect()
                // Location is resolved against the original URL, so a relative "/x" becomes
                // absolute on the same host.
                val resolved = URL(URL(url), location).toString()
                if (!resolved.startsWith("https://")) return false
                // Only one redirect is handled here; a further 3xx reaches save and fails its 2xx
                // check.
                conn = open(resolved, null)
            }
            return save(conn, target, cancelled, progress)
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    private fun save(
        conn: HttpURLConnection,
        target: File,
        cancelled: AtomicBoolean,
        progress: (Long) -> Unit,
    ): Boolean {
        try {
            // On a non-2xx status the target file is never opened, so it is left untouched.
            if (conn.responseCode !in 200..299) return false
            var total = 0L
            val buf = ByteArray(131072)
            conn.inputStream.use { input ->
                FileOutputStream(target).use { out ->
                    while (true) {
                        // Cancellation is checked before each read; returning here leaves a
                        // partially written target.
                        if (cancelled.get()) return false
                        val read = input.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                        total += read
                        // The callback receives the running byte total, not the size of the last
                        // chunk.
                        progress(total)
                    }
                }
            }
            return true
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    private fun open(url: String, key: String?): HttpURLConnection {
        val conn = URL(StoreHosts.url(url)).openConnection() as HttpURLConnection
        conn.connectTimeout = 30_000
        conn.readTimeout = 60_000
        // Redirects are turned off so download can inspect Location itself and decide whether to
        // send the token.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36",
        )
        conn.setRequestProperty("Accept", "*/*")
        // A null key sends no Authorization header, which is how the redirected request goes out.
        if (key != null) conn.setRequestProperty("Authorization", "Bearer $key")
        return conn
    }

    // Uses the build's own file list when present, otherwise fetches the build.
    private fun filesOf(key: String, build: JSONObject, downloadKeyId: String): JSONArray? {
        build.optJSONArray("files")?.let { return it }
        return ItchApi.get("/builds/${build.optLong("id")}${keyQuery(downloadKeyId)}", key)
            ?.optJSONObject("build")
            ?.optJSONArray("files")
    }

    private fun pick(files: JSONArray, type: String): JSONObject? {
        val matches = (0 until files.length()).mapNotNull { files.optJSONObject(it) }
            .filter { it.optString("type") == type && it.optString("state", "uploaded") == "uploaded" }
        // Among uploaded files of the given type, optimized wins over default; any other sub type
        // is never chosen. A file with no state counts as uploaded.
        return matches.firstOrNull { subType(it) == "optimized" }
            ?: matches.firstOrNull { subType(it) == "default" }
    }

    /**
     * The snake_case key is read first, then camelCase, and "default" is used when neither is
     * present.
     */
    private fun subType(file: JSONObject): String =
        file.optString("sub_type", file.optString("subType", "default"))

    /**
     * A blank id yields an empty string, so the URL carries no query.
     */
    private fun keyQuery(downloadKeyId: String): String =
        if (downloadKeyId.isBlank()) "" else "?download_key_id=$downloadKeyId"
}

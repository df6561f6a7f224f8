/*
 * Maps CloudTransport calls onto EA cloud operations. Each call builds a JSON request, passes it
 * to EaNative.call, and turns an "error" field in the reply into an exception. list filters the
 * remote files through wants, get decodes a file's base64 data fetched by its read link, and put
 * uploads files one by one.
 */
package com.taldevik.launcher.stores.ea

import com.taldevik.launcher.stores.CloudFile
import com.taldevik.launcher.stores.CloudTransport
import com.taldevik.launcher.stores.NoCloudSaves
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * EA cloud saves of one game ([contentId]) through the store engine's "cloud.*" operations,
 * signed in with [token]. Only the files the game's save [rules] include are synced.
 */
class EaCloud(
    private val token: String,
    private val contentId: String,
    private val rules: EaSaveRules?,
) : CloudTransport {

    private fun base(): JSONObject = JSONObject().put("accessToken", token).put("contentId", contentId)

    /**
     * A null reply is reported as the missing engine, and "no_cloud_saves" becomes NoCloudSaves
     * rather than an IOException.
     */
    private fun call(op: String, request: JSONObject): JSONObject {
        val res = EaNative.call(op, request) ?: throw IOException(EaNative.ENGINE_MISSING)
        if (res.has("error")) {
            val error = res.optString("error")
            if (error == "no_cloud_saves") throw NoCloudSaves()
            throw IOException("EA cloud: $error")
        }
        return res
    }

    override val contentDigests: Boolean get() = true

    override fun list(): List<CloudFile> {
        // With no "files" array the listing is empty; entries that are not objects are dropped,
        // empty md5 or readLink become null, and a missing time becomes -1.
        val arr = call("cloud.list", base()).optJSONArray("files") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            CloudFile(
                name = it.optString("name"),
                modifiedMs = it.optLong("modified", -1L),
                hash = it.optString("md5").takeIf { h -> h.isNotEmpty() },
                readLink = it.optString("readLink").takeIf { r -> r.isNotEmpty() },
            )
        }.filter { wants(it.name) }
    }

    override fun get(file: CloudFile): Pair<ByteArray, Long> {
        val link = file.readLink ?: throw IOException("no download link for ${file.name}")
        // cloud.read sends only the link, not the token or content id; a reply without "data"
        // fails.
        val bytes = call("cloud.read", JSONObject().put("url", link))
            .takeIf { it.has("data") }?.optString("data")?.let { android.util.Base64.decode(it, android.util.Base64.DEFAULT) }
            ?: throw IOException("EA cloud download failed")
        // The time comes from the listing, not from the read reply.
        return bytes to file.modifiedMs
    }

    override fun put(files: Map<String, ByteArray>, modifiedMs: Map<String, Long>): Map<String, Long> {
        if (files.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, Long>()
        // Files are written one call each, so a failure midway throws after the earlier ones are
        // already stored; a file without a given time is stamped now, and a reply without one maps
        // to -1.
        for ((name, bytes) in files) {
            val req = base().put("name", name)
                .put("modified", modifiedMs[name] ?: System.currentTimeMillis())
                .put("data", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP))
            out[name] = call("cloud.write", req).optLong("modified", -1L)
        }
        return out
    }

    /** Whether the save rules include [name]; with no rules every file is synced. */
    override fun wants(name: String): Boolean = rules?.matches(name) ?: true

    companion object {
        /** The names [list] reports, for diagnostics. */
        internal fun names(files: List<CloudFile>): JSONArray = JSONArray(files.map { it.name })
    }
}

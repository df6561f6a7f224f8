package com.taldevik.launcher.stores.epic

import com.taldevik.launcher.stores.CloudFile
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** Cloud saves through the native engine: listing via [EpicNative.call], reading each file's
 *  download link through [EpicNative.fetch]; writing gets upload links, then uploads through
 *  the engine transport. */
object EpicSaveSync {

    private fun base(token: String, accountId: String, appName: String): JSONObject =
        JSONObject().put("accessToken", token).put("accountId", accountId).put("appName", appName)

    /** Lists the game's cloud files. Throws on a native failure. */
    fun list(token: String, accountId: String, appName: String): List<CloudFile> {
        val res = EpicNative.call("cloud.list", base(token, accountId, appName))
            ?: throw IOException("Epic cloud is unavailable")
        // Null means the engine is unavailable; a failed operation comes back as an "error" field
        // instead.
        if (res.has("error")) throw IOException(res.optString("error"))
        val arr = res.optJSONArray("files") ?: return emptyList()
        // Entries that are not objects are skipped; a missing modified time becomes -1, and empty
        // hash or link values become null.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
            CloudFile(
                name = it.optString("name"),
                modifiedMs = it.optLong("modified", -1L),
                hash = it.optString("hash").takeIf { h -> h.isNotEmpty() },
                readLink = it.optString("readLink").takeIf { r -> r.isNotEmpty() },
            )
        }
    }

    /** Downloads one cloud file. Throws on a native failure. */
    fun read(file: CloudFile): Pair<ByteArray, Long> {
        val link = file.readLink ?: throw IOException("no download link for ${file.name}")
        val bytes = EpicNative.fetch("cloud.read", JSONObject().put("url", link))
            ?: throw IOException("Epic cloud download failed")
        // The timestamp comes from the listing, not from the download.
        return bytes to file.modifiedMs
    }

    /** Uploads files; maps each uploaded name to -1L. Throws on failure. */
    fun write(
        token: String,
        accountId: String,
        appName: String,
        files: Map<String, ByteArray>,
    ): Map<String, Long> {
        // An empty map returns without calling the engine.
        if (files.isEmpty()) return emptyMap()
        val req = base(token, accountId, appName).put("names", JSONArray(files.keys.toList()))
        val res = EpicNative.call("cloud.writeLinks", req)
            ?: throw IOException("Epic cloud is unavailable")
        if (res.has("error")) throw IOException(res.optString("error"))
        val links = res.optJSONObject("links") ?: JSONObject()
        val out = mutableMapOf<String, Long>()
        // Files upload in map order, and the first failure throws, so earlier files stay uploaded
        // and no map is returned.
        for ((name, bytes) in files) {
            val link = links.optString(name, "")
            if (link.isEmpty()) throw IOException("no upload link for $name")
            val put = EpicNative.send("cloud.write", JSONObject().put("url", link), bytes)
                ?: throw IOException("Epic cloud upload failed")
            if (put.has("error")) throw IOException(put.optString("error"))
            // This is the same -1L that list() uses when the modified time is missing.
            out[name] = -1L
        }
        return out
    }
}

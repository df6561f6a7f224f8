package com.taldevik.launcher.stores.epic

import org.json.JSONArray
import org.json.JSONObject

/**
 * Epic download: CDN URLs + the manifest itself + file tag-selection over inspect/fetch JSON-RPC.
 * Parsing the manifest into files and the tag-filtering are done by the native.
 */
object EpicDownloadManager {

    /**
     * Malformed JSON gives null instead of throwing, so each caller returns its empty result.
     */
    private fun asObj(s: String): JSONObject? = runCatching { JSONObject(s) }.getOrNull()

    /** Build info → CDN list, resolved by the native. */
    @JvmStatic
    fun parseCdnUrls(json: String): List<EpicCdn> {
        val info = asObj(json) ?: return emptyList()
        val res = EpicNative.call("build.cdns", JSONObject().put("info", info)) ?: return emptyList()
        val arr = res.optJSONArray("cdns") ?: return emptyList()
        // Non-object entries are skipped, and missing fields become empty strings.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { EpicCdn(it.optString("base"), it.optString("dir"), it.optString("auth")) }
    }

    /** Manifest bytes, fetched by the native over the given [cdns]; null without build info or CDNs. */
    @JvmStatic
    fun downloadManifest(json: String, cdns: List<EpicCdn>): ByteArray? {
        val info = asObj(json) ?: return null
        // An empty CDN list returns null without calling the native.
        if (cdns.isEmpty()) return null
        val cdnArr = JSONArray()
        cdns.forEach { cdnArr.put(JSONObject().put("base", it.base).put("dir", it.dir).put("auth", it.auth)) }
        val req = JSONObject().put("info", info).put("cdns", cdnArr)
        return EpicNative.fetch("manifest.download", req)
    }

    /**
     * Parsed manifest (once); further file-tag filtering is cheap over this [EpicManifest].
     * The file list itself is parsed by the native (op:"summary"); the kotlin builds the DTOs from the reply.
     */
    @JvmStatic
    fun parseManifest(bytes: ByteArray): EpicManifest? {
        val s = EpicNative.inspect(bytes, JSONObject().put("op", "summary")) ?: return null
        if (s.has("error")) return null
        val arr = s.optJSONArray("files") ?: return null
        val files = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { f ->
            val tags = f.optJSONArray("tags")
            EpicManifest.FileEntry(
                path = f.optString("path"),
                size = f.optLong("size", 0L),
                tags = tags?.let { t -> List(t.length()) { t.optString(it) } } ?: emptyList(),
            )
        }
        // The raw bytes are kept because every later select sends them to the native again.
        return EpicManifest(
            bytes = bytes,
            files = files,
            buildVersion = s.optString("buildVersion"),
            launchExe = s.optString("launchExe"),
            prereqName = s.optString("prereqName"),
            prereqPath = s.optString("prereqPath"),
            prereqRead = s.optBoolean("prereqRead", false),
        )
    }

    /**
     * Install set = the manifest files the native selects for [tags]; indices outside the
     * manifest's file list are skipped.
     */
    @JvmStatic
    fun resolveInstallFiles(manifest: EpicManifest, tags: List<String>): List<EpicManifest.FileEntry> {
        val r = EpicNative.inspect(
            manifest.bytes,
            JSONObject().put("op", "select").put("tags", JSONArray(tags)),
        ) ?: return emptyList()
        val arr = r.optJSONArray("indices") ?: return emptyList()
        // Non-numeric entries default to -1, and both these and out-of-range indices are dropped
        // by getOrNull. Order follows the native reply, and repeated indices give repeated
        // entries.
        return (0 until arr.length()).mapNotNull { manifest.files.getOrNull(arr.optInt(it, -1)) }
    }

    /** [prereqName, prereqPath] from the build info, if present. */
    @JvmStatic
    fun fetchPrereq(json: String): Array<String>? {
        val info = asObj(json) ?: return null
        val res = EpicNative.call("build.prereq", JSONObject().put("info", info)) ?: return null
        // A reply whose "read" is false or absent counts as no prerequisite, even without an
        // error.
        if (res.has("error") || !res.optBoolean("read", false)) return null
        // The order is fixed: index 0 is the name and index 1 is the path.
        return arrayOf(res.optString("name"), res.optString("path"))
    }
}

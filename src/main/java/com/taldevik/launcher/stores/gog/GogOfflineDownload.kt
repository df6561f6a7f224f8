package com.taldevik.launcher.stores.gog

import org.json.JSONObject

/**
 * One of a GOG product's offline downloads (an installer or a patch) for one language and OS:
 * its parts are fetched through their [File.downlink] addresses.
 */
data class GogOfflineDownload(
    val id: String,
    val name: String,
    val os: String,
    val language: String,
    val version: String,
    val size: Long,
    val files: List<File>,
) {
    data class File(val id: String, val size: Long, val downlink: String)

    companion object {
        /** The entries of a product's `downloads.installers` or `downloads.patches` array. */
        fun listFrom(product: JSONObject, kind: String): List<GogOfflineDownload> {
            val array = product.optJSONObject("downloads")?.optJSONArray(kind) ?: return emptyList()
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { d ->
                val files = d.optJSONArray("files")
                GogOfflineDownload(
                    id = d.optString("id"),
                    name = d.optString("name"),
                    os = d.optString("os"),
                    language = d.optString("language"),
                    version = d.optString("version").takeIf { it != "null" }.orEmpty(),
                    size = d.optLong("total_size"),
                    files = (0 until (files?.length() ?: 0)).mapNotNull { files!!.optJSONObject(it) }.map { f ->
                        File(f.optString("id"), f.optLong("size"), f.optString("downlink"))
                    },
                )
            }
        }
    }
}

package com.taldevik.launcher.stores.itch

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem
import org.json.JSONObject

/** One of a game's itch.io uploads as the build picker lists it. Only Windows builds install. */
data class ItchBuild(
    /** The upload id, which an install carries as `extra["uploadId"]`. */
    val id: String,
    val filename: String,
    val displayName: String,
    val platforms: Set<String>,
    val size: Long,
    val updatedAt: String,
    val demo: Boolean,
) {
    val installable: Boolean get() = "windows" in platforms

    companion object {
        fun from(upload: JSONObject): ItchBuild = ItchBuild(
            id = upload.optString("id"),
            filename = ItchUploads.filename(upload),
            displayName = upload.optString("display_name").takeIf { it != "null" }.orEmpty(),
            platforms = ItchUploads.platforms(upload),
            size = ItchUploads.size(upload),
            updatedAt = ItchUploads.updatedAt(upload),
            demo = upload.optBoolean("demo"),
        )

        /** The uploads of [item]'s game, newest first; null when they can't be read. */
        fun list(context: Context, item: CatalogItem): List<ItchBuild>? {
            val gameId = ItchGame.resolveId(item) ?: return null
            val uploads = ItchApi.uploads(ItchAuth.key(context), gameId, item.extra["downloadKeyId"].orEmpty())
                ?: return null
            return (0 until uploads.length()).mapNotNull(uploads::optJSONObject)
                .filter { it.optString("storage") != "external" }
                .map(::from)
                .sortedByDescending { it.updatedAt }
        }
    }
}

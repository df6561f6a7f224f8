package com.taldevik.launcher.stores.ea

import org.json.JSONArray
import org.json.JSONObject

/** One EA game of the library as it is cached: the owned offer joined with its offer details
 *  and art. */
class EaGame(
    val offerId: String,
    val contentId: String,
    val title: String,
    val slug: String,
    val tall: String = "",
    val wide: String = "",
    val logo: String = "",
    val version: String = "",
    val executePathOverride: String = "",
    val installCheckOverride: String = "",
    val executeParameters: String = "",
    val multiplayerId: String = "",
    val masterTitleId: String = "",
    val cloudSaves: String = "",
    val locales: List<String> = emptyList(),
    val productName: String = "",
) {
    /** The exe the offer names, or "". */
    val executePath: String get() = executePathOverride

    /** The install check path, or null when the offer names none. */
    val installCheck: String? get() = installCheckOverride.ifEmpty { null }

    /** The launch parameters the offer names. */
    val parameters: String get() = executeParameters

    fun toJson(): JSONObject = JSONObject()
        .put("offerId", offerId)
        .put("contentId", contentId)
        .put("title", title)
        .put("slug", slug)
        .put("tall", tall)
        .put("wide", wide)
        .put("logo", logo)
        .put("version", version)
        .put("executePathOverride", executePathOverride)
        .put("installCheckOverride", installCheckOverride)
        .put("executeParameters", executeParameters)
        .put("multiplayerId", multiplayerId)
        .put("masterTitleId", masterTitleId)
        .put("cloudSaves", cloudSaves)
        .put("locales", JSONArray(locales))
        .put("productName", productName)

    companion object {
        /** A cached game; null when it has no offer id. */
        fun fromJson(o: JSONObject): EaGame? {
            val offerId = o.optString("offerId").ifEmpty { return null }
            val locales = o.optJSONArray("locales")
            return EaGame(
                offerId = offerId,
                contentId = o.optString("contentId"),
                title = o.optString("title"),
                slug = o.optString("slug"),
                tall = o.optString("tall"),
                wide = o.optString("wide"),
                logo = o.optString("logo"),
                version = o.optString("version"),
                executePathOverride = o.optString("executePathOverride"),
                installCheckOverride = o.optString("installCheckOverride"),
                executeParameters = o.optString("executeParameters"),
                multiplayerId = o.optString("multiplayerId"),
                masterTitleId = o.optString("masterTitleId"),
                cloudSaves = o.optString("cloudSaves"),
                locales = locales?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } }.orEmpty(),
                productName = o.optString("productName"),
            )
        }
    }
}

package com.taldevik.launcher.stores.amazon

import org.json.JSONObject

object AmazonApiClient {

    /** Looks up the download URL and version id of an entitlement; null on any error. */
    @JvmStatic
    fun getGameDownload(accessToken: String, entitlementId: String): GameDownloadSpec? {
        val params = JSONObject()
            .put("accessToken", accessToken)
            .put("entitlementId", entitlementId)
        val resp = AmazonNative.call("download.lookup", params) ?: return null
        // Any response carrying an error field counts as a failed lookup.
        if (resp.has("error")) return null
        val url = resp.optString("downloadUrl")
        // optString returns "" for a missing key, so a response without a URL gives null; an
        // absent versionId stays "".
        if (url.isEmpty()) return null
        return GameDownloadSpec(url, resp.optString("versionId"))
    }

    @JvmStatic
    fun getBytes(url: String, accessToken: String?): ByteArray? {
        val params = JSONObject().put("url", url)
        // The token is sent only when given.
        if (accessToken != null) params.put("accessToken", accessToken)
        return AmazonNative.fetch("cdn.get", params)
    }

    // Append a path segment before the query string, if any
    @JvmStatic
    fun appendPath(baseUrl: String, segment: String): String {
        val q = baseUrl.indexOf('?')
        if (q < 0) return "$baseUrl/$segment"
        return baseUrl.substring(0, q) + "/" + segment + baseUrl.substring(q)
    }
}

package com.taldevik.launcher.stores

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Plain HTTP GETs for the store clients. Every address goes through [StoreHosts]. */
object StoreNet {
    private const val TAG = "StoreNet"
    private const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

    /** The body of a GET to [url], or null on any failure or a non-2xx answer. */
    fun get(url: String, headers: Map<String, String> = emptyMap(), timeoutMs: Int = 20_000): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(StoreHosts.url(url)).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept-Language", "en-US,en;q=0.8")
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.w(TAG, "GET ${URL(url).host} answered $code")
                null
            } else {
                conn.inputStream.bufferedReader().use { it.readText() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "GET failed: ${e.javaClass.simpleName}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** SteamGridDB's base address; its key comes from the system property `taldevik.sgdb.key`. */
    private const val SGDB = "https://www.steamgriddb.com/api/v2"

    /**
     * A portrait poster for [title] from SteamGridDB, or "" when there is none (or no key).
     */
    fun sgdbPoster(title: String): String {
        val key = System.getProperty("taldevik.sgdb.key").orEmpty()
        if (key.isEmpty() || title.isBlank()) return ""
        val auth = mapOf("Authorization" to "Bearer $key")
        val search = get("$SGDB/search/autocomplete/${URLEncoder.encode(title, "UTF-8").replace("+", "%20")}", auth)
            ?: return ""
        val id = JSONObject(search).optJSONArray("data")?.optJSONObject(0)?.optLong("id") ?: return ""
        if (id <= 0) return ""
        val grids = get("$SGDB/grids/game/$id?dimensions=600x900", auth) ?: return ""
        return JSONObject(grids).optJSONArray("data")?.optJSONObject(0)?.optString("url").orEmpty()
    }
}

package com.taldevik.launcher.stores.gog

import android.util.Log
import com.taldevik.launcher.stores.StoreHosts
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** GETs against GOG's web services (auth, embed, api), through [StoreHosts]. */
internal object GogApi {
    private const val TAG = "GogApi"
    const val AUTH = "https://auth.gog.com"
    const val EMBED = "https://embed.gog.com"
    const val API = "https://api.gog.com"

    /** The JSON answer of a GET to [url], signed with [token] when given; null on failure. */
    fun get(url: String, token: String? = null): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(StoreHosts.url(url)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000
                readTimeout = 30_000
                instanceFollowRedirects = true
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.w(TAG, "${URL(url).host}${URL(url).path} answered $code")
                if (code == 401) throw Unauthorized()
                return null
            }
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Unauthorized) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "GET failed: ${e.javaClass.simpleName}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** The service refused the token. */
    class Unauthorized : RuntimeException("GOG refused the sign-in")
}

package com.taldevik.launcher.stores.gog

import android.content.Context
import android.net.Uri
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The GOG account: OAuth tokens from auth.gog.com, kept in [StoreAccounts] and refreshed when
 * they run out. The client GOG's own launcher signs in as is read from the system properties
 * `taldevik.gog.clientId` / `taldevik.gog.clientSecret`.
 */
object GogAuth {
    private val CLIENT_ID: String get() = System.getProperty("taldevik.gog.clientId").orEmpty()
    private val CLIENT_SECRET: String get() = System.getProperty("taldevik.gog.clientSecret").orEmpty()
    const val REDIRECT = "https://embed.gog.com/on_login_success?origin=client"
    private const val EARLY_MS = 60_000L

    /** The sign-in page. */
    fun loginUrl(): String =
        "${GogApi.AUTH}/auth?client_id=$CLIENT_ID&redirect_uri=${enc(REDIRECT)}&response_type=code&layout=client2"

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Trades the sign-in [code] for tokens and saves them with the account's name. Null on success. */
    fun exchange(context: Context, code: String): String? {
        val reply = GogApi.get(
            "${GogApi.AUTH}/token?client_id=$CLIENT_ID&client_secret=$CLIENT_SECRET" +
                "&grant_type=authorization_code&code=${enc(code)}&redirect_uri=${enc(REDIRECT)}",
        ) ?: return "GOG did not accept the sign-in"
        val token = reply.optString("access_token").ifEmpty { return "GOG did not accept the sign-in" }
        val user = runCatching { GogApi.get("${GogApi.EMBED}/userData.json", token) }.getOrNull()
        save(context, reply, user?.optString("username").orEmpty())
        return null
    }

    private fun save(context: Context, reply: JSONObject, name: String?) {
        val prior = StoreAccounts.read(context.applicationContext, Store.GOG)
        val doc = JSONObject()
            .put("access_token", reply.optString("access_token"))
            .put("refresh_token", reply.optString("refresh_token").ifEmpty { prior?.optString("refresh_token").orEmpty() })
            .put("user_id", reply.optString("user_id").ifEmpty { prior?.optString("user_id").orEmpty() })
            .put("expires_at", System.currentTimeMillis() + reply.optLong("expires_in", 3600) * 1000)
            .put("display_name", name?.ifEmpty { null } ?: prior?.optString("display_name").orEmpty())
        StoreAccounts.write(context.applicationContext, Store.GOG, doc)
    }

    /** A working access token, refreshed when needed; null when signed out or refused. */
    @Synchronized
    fun token(context: Context): String? {
        val doc = StoreAccounts.read(context.applicationContext, Store.GOG) ?: return null
        val access = doc.optString("access_token")
        if (access.isNotEmpty() && doc.optLong("expires_at") - EARLY_MS > System.currentTimeMillis()) return access
        val refresh = doc.optString("refresh_token").ifEmpty { return null }
        val reply = runCatching {
            GogApi.get(
                "${GogApi.AUTH}/token?client_id=$CLIENT_ID&client_secret=$CLIENT_SECRET" +
                    "&grant_type=refresh_token&refresh_token=${enc(refresh)}",
            )
        }.getOrNull() ?: return null
        if (reply.optString("access_token").isEmpty()) return null
        save(context, reply, null)
        return reply.optString("access_token")
    }

    /** What the achievements engine signs in with: the tokens and the user id; null when signed out. */
    fun cometCredentials(context: Context): JSONObject? {
        val token = token(context) ?: return null
        val doc = StoreAccounts.read(context.applicationContext, Store.GOG) ?: return null
        return JSONObject()
            .put("access_token", token)
            .put("refresh_token", doc.optString("refresh_token"))
            .put("user_id", doc.optString("user_id"))
            .put("client_id", CLIENT_ID)
            .put("client_secret", CLIENT_SECRET)
    }

    /** The "code" parameter of the sign-in redirect, or null. */
    fun codeFrom(url: String): String? = runCatching { Uri.parse(url).getQueryParameter("code") }.getOrNull()
}

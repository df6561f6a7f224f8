package com.taldevik.launcher.stores.ea

import android.content.Context
import android.net.Uri
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The EA account: an OAuth sign-in with PKCE at accounts.ea.com, its tokens kept in
 * [StoreAccounts] and refreshed when they run out. The client EA's desktop app signs in as is
 * read from the system properties `taldevik.ea.clientId` / `taldevik.ea.clientSecret` /
 * `taldevik.ea.redirect`.
 */
object EaAuth {
    private val CLIENT_ID: String get() = System.getProperty("taldevik.ea.clientId").orEmpty()
    private val CLIENT_SECRET: String get() = System.getProperty("taldevik.ea.clientSecret").orEmpty()
    private val REDIRECT: String get() = System.getProperty("taldevik.ea.redirect").orEmpty()
    private const val AUTH = "https://accounts.ea.com/connect/auth"
    private const val TOKEN = "https://accounts.ea.com/connect/token"
    private const val EARLY_MS = 60_000L

    /** A sign-in under way: the page to open and the PKCE verifier its code is exchanged with. */
    class Pending(val url: String, val verifier: String)

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Starts a sign-in: a fresh verifier and the authorization address for its challenge. */
    fun begin(context: Context): Pending {
        val verifier = EaCrypto.base64Url(EaCrypto.random(32))
        val challenge = EaCrypto.base64Url(EaCrypto.sha256(verifier.toByteArray()))
        val url = "$AUTH?client_id=${enc(CLIENT_ID)}&response_type=code" +
            "&redirect_uri=${enc(REDIRECT)}&code_challenge=$challenge&code_challenge_method=S256"
        return Pending(url, verifier)
    }

    /** The query parameter [name] of a redirect, or null. */
    fun redirectValue(url: String, name: String): String? =
        runCatching { Uri.parse(url).getQueryParameter(name) }.getOrNull()?.takeIf { it.isNotEmpty() }

    private fun tokenCall(form: String): JSONObject {
        val reply = EaHttp.request(
            TOKEN, "POST",
            mapOf("Content-Type" to "application/x-www-form-urlencoded", "Accept" to "application/json"),
            form.toByteArray(),
        )
        if (!reply.ok) throw EaApiException(reply.status, "EA refused the sign-in (${reply.status})")
        val json = JSONObject(reply.text)
        if (json.optString("access_token").isEmpty()) throw EaApiException(reply.status, "EA gave no token")
        return json
    }

    /** Trades the sign-in [code] for tokens and saves them with the player's name. Throws on failure. */
    fun exchange(context: Context, code: String, verifier: String) {
        val reply = tokenCall(
            "grant_type=authorization_code&code=${enc(code)}&code_verifier=${enc(verifier)}" +
                "&client_id=${enc(CLIENT_ID)}&client_secret=${enc(CLIENT_SECRET)}&redirect_uri=${enc(REDIRECT)}",
        )
        val player = runCatching { EaApi.player(reply.optString("access_token")) }.getOrNull()
        save(context, reply, player)
    }

    private fun save(context: Context, reply: JSONObject, player: EaApi.Player?) {
        val app = context.applicationContext
        val prior = StoreAccounts.read(app, Store.EA)
        val doc = JSONObject()
            .put("access_token", reply.optString("access_token"))
            .put("refresh_token", reply.optString("refresh_token").ifEmpty { prior?.optString("refresh_token").orEmpty() })
            .put("expires_at", System.currentTimeMillis() + reply.optLong("expires_in", 3600) * 1000)
            .put("user_id", player?.userId ?: prior?.optString("user_id").orEmpty())
            .put("display_name", player?.displayName?.ifEmpty { null } ?: prior?.optString("display_name").orEmpty())
        StoreAccounts.write(app, Store.EA, doc)
    }

    /** A working access token, refreshed when it ran out; null when signed out or refused. */
    @Synchronized
    fun accessToken(context: Context): String? {
        val doc = StoreAccounts.read(context.applicationContext, Store.EA) ?: return null
        val access = doc.optString("access_token")
        if (access.isNotEmpty() && doc.optLong("expires_at") - EARLY_MS > System.currentTimeMillis()) return access
        return refresh(context, doc)
    }

    /**
     * Refreshes now, after the API refused [stale]; returns the new token, or null when the
     * sign-in can't be renewed. A token already replaced by another caller is returned as is.
     */
    @Synchronized
    fun refreshNow(context: Context, stale: String): String? {
        val doc = StoreAccounts.read(context.applicationContext, Store.EA) ?: return null
        val access = doc.optString("access_token")
        if (access.isNotEmpty() && access != stale) return access
        return refresh(context, doc)
    }

    private fun refresh(context: Context, doc: JSONObject): String? {
        val refresh = doc.optString("refresh_token").ifEmpty { return null }
        val reply = runCatching {
            tokenCall(
                "grant_type=refresh_token&refresh_token=${enc(refresh)}" +
                    "&client_id=${enc(CLIENT_ID)}&client_secret=${enc(CLIENT_SECRET)}",
            )
        }.getOrNull() ?: return null
        save(context, reply, null)
        return reply.optString("access_token")
    }

    /** Forgets the account's tokens. */
    @Synchronized
    fun signOut(context: Context) {
        StoreAccounts.clear(context.applicationContext, Store.EA)
    }
}

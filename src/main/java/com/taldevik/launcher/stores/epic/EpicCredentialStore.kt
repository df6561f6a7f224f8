package com.taldevik.launcher.stores.epic

import android.content.Context
import android.util.Log
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import org.json.JSONObject

/**
 * Persists the in-app login of the Epic source in its own [Store.EPIC] account record.
 * The payload is a [Credentials] record.
 *
 * [getValidAccessToken] returns a valid access token: while it is [fresh], straight from storage,
 * otherwise it is renewed by the native [EpicNative] "auth.refresh". On refresh failure the
 * still-unexpired token is used, or null for an expired one.
 */
object EpicCredentialStore {
    private const val TAG = "EpicCredentials"

    /** Refresh the token this long before its end of life (avoids launches with an expired one). */
    private const val REFRESH_MARGIN_MS = 5L * 60 * 1000

    /**
     * Serializes refreshes only among callers within this process.
     */
    private val refreshLock = Any()

    /** The stored Epic token record. */
    data class Credentials(
        val accessToken: String,
        val refreshToken: String?,
        val accountId: String,
        val displayName: String,
        val expiresAt: Long,
    )

    /** Token reply of the native as far as persistence is concerned. */
    class TokenResult(
        val accessToken: String,
        val refreshToken: String?,
        val accountId: String?,
        val displayName: String?,
        val expiresAt: Long,
    ) {
        companion object {
            fun from(json: JSONObject): TokenResult? {
                // Any "error" key rejects the reply, and an empty access token rejects it too.
                // Empty optional fields become null so save() can fill them from the stored
                // record.
                if (json.has("error")) return null
                return TokenResult(
                    json.optString("access_token").orEmpty(),
                    json.optString("refresh_token").takeUnless { it.isNullOrEmpty() },
                    json.optString("account_id").takeUnless { it.isNullOrEmpty() },
                    json.optString("display_name").takeUnless { it.isNullOrEmpty() },
                    json.optLong("expires_at", 0L),
                ).takeIf { it.accessToken.isNotEmpty() }
            }
        }
    }

    /** Load the stored credentials (e.g. to pass access+refresh as LGD_*). */
    @JvmStatic
    fun load(context: Context): Credentials? =
        StoreAccounts.read(context.applicationContext, Store.EPIC)?.fromJson()

    /**
     * Saves [tokens]; with [merge], fields missing in [tokens] are taken from the existing
     * credentials, so a refresh reply without accountId/displayName does not lose them.
     */
    fun save(context: Context, tokens: TokenResult, merge: Boolean = true) {
        val prev = if (merge) load(context) else null
        // Without merge, or without a stored record, missing accountId and displayName become
        // empty strings and a missing refresh token stays null.
        val merged = Credentials(
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken ?: prev?.refreshToken,
            accountId = tokens.accountId ?: prev?.accountId.orEmpty(),
            displayName = tokens.displayName ?: prev?.displayName.orEmpty(),
            expiresAt = tokens.expiresAt,
        )
        StoreAccounts.write(context.applicationContext, Store.EPIC, merged.toJson())
    }

    fun isLoggedIn(context: Context): Boolean = load(context) != null

    /**
     * True when credentials exist but the access token has already expired.
     * False if there is no login or no expiry is known (expiresAt=0).
     */
    fun expired(context: Context): Boolean {
        val c = load(context) ?: return false
        return c.expiresAt > 0L && c.expiresAt < System.currentTimeMillis()
    }

    /** Access token is still valid [REFRESH_MARGIN_MS] ahead, or there is no refresh token to renew it with. */
    private fun fresh(c: Credentials): Boolean =
        c.expiresAt - System.currentTimeMillis() > REFRESH_MARGIN_MS || c.refreshToken.isNullOrEmpty()

    /** Fallback for a failed refresh: the token is usable as long as it has not expired (or has no expiry). */
    private fun unexpired(c: Credentials): String? =
        c.accessToken.takeUnless { c.expiresAt > 0L && c.expiresAt <= System.currentTimeMillis() }

    /**
     * Access token for launching, renewing an expiring one via the native.
     * Serialized — so concurrent starts do not both fire `auth.refresh` at once; the second then
     * sees the renewed token and does not renew again.
     */
    @JvmStatic
    fun getValidAccessToken(context: Context): String? {
        // Fast path without the lock: a token valid for more than REFRESH_MARGIN_MS, or one with
        // no refresh token, is returned without waiting behind a running refresh.
        var c = load(context) ?: return null
        if (fresh(c)) return c.accessToken
        synchronized(refreshLock) {
            // Re-read under the lock, because another caller may have saved a renewed token while
            // this one waited.
            c = load(context) ?: return null           // could be updated while waiting
            if (fresh(c)) return c.accessToken         // renewed by a concurrent start
            // A refresh token is always non-empty here, because fresh() returns true whenever it
            // is null or empty.
            val args = JSONObject().put("refreshToken", c.refreshToken)
            val res = EpicNative.call("auth.refresh", args)
            val t = res?.let { TokenResult.from(it) }
            if (t == null) {
                val err = res?.optString("error").orEmpty()
                Log.w(TAG, "token refresh failed: ${err.ifEmpty { "no answer" }}")
                // A failed or missing reply still yields the old token until its expiresAt has
                // passed. With no known expiry (0), it is always returned.
                return unexpired(c)
            }
            // Merge save keeps the stored accountId, displayName and refresh token when the
            // refresh reply omits them. expiresAt is always taken from the reply, even when it is
            // 0.
            save(context, t)
            return t.accessToken
        }
    }

    internal fun Credentials.toJson(): JSONObject = JSONObject().apply {
        put("access_token", accessToken)
        // An empty refresh token is not written, so fromJson reads it back as null.
        refreshToken.takeUnless { it.isNullOrEmpty() }?.let { put("refresh_token", it) }
        put("account_id", accountId)
        put("display_name", displayName)
        put("expires_at", expiresAt)
    }

    internal fun JSONObject.fromJson(): Credentials? {
        // A record without an access token counts as no login, so isLoggedIn and load both see
        // null.
        val access = optString("access_token", "").takeIf { it.isNotEmpty() } ?: return null
        return Credentials(
            accessToken = access,
            refreshToken = optString("refresh_token", "").takeIf { it.isNotEmpty() },
            accountId = optString("account_id", ""),
            displayName = optString("display_name", ""),
            expiresAt = optLong("expires_at", 0L),
        )
    }
}

package com.taldevik.launcher.stores.amazon

import android.content.Context
import android.util.Log

import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * Amazon credentials live in the shared [StoreAccounts] registry under [Store.AMAZON].
 * This class persists the sign-in and hands out a valid access token, refreshing it when it
 * has lapsed.
 */
object AmazonCredentialStore {

    /** The signed-in Amazon account, as stored in the registry. */
    class Account internal constructor(
        val accessToken: String,
        val refreshToken: String,
        val deviceSerial: String,
        val clientId: String,
        val expiresAt: Long,
        val displayName: String,
    )

    @JvmStatic
    fun load(context: Context): Account? =
        StoreAccounts.read(context.applicationContext, Store.AMAZON)?.let { fromJson(it) }

    fun isLoggedIn(context: Context): Boolean = load(context) != null

    /** Persist a sign-in answer into the account registry. */
    internal fun saveSignIn(context: Context, answer: JSONObject) {
        val accessToken = answer.optString("access_token", "")
        require(accessToken.isNotEmpty()) { "no access token" }

        val data = JSONObject()
            .put("access_token", accessToken)
            .put("device_serial", answer.optString("device_serial", ""))
            .put("client_id", answer.optString("client_id", ""))
            .put("expires_at", answer.optLong("expires_at", 0))
        val refreshToken = answer.optString("refresh_token", "")
        if (refreshToken.isNotEmpty()) data.put("refresh_token", refreshToken)
        val displayName = answer.optString("display_name", "")
        if (displayName.isNotEmpty()) data.put("display_name", displayName)

        StoreAccounts.write(context.applicationContext, Store.AMAZON, data)
    }

    const val ACCESS_TOKEN = "access_token"
    const val REFRESH_TOKEN = "refresh_token"
    const val DEVICE_SERIAL = "device_serial"
    const val CLIENT_ID = "client_id"
    const val EXPIRES_AT = "expires_at"
    const val DISPLAY_NAME = "display_name"

    internal fun fromJson(o: JSONObject): Account? {
        val accessToken = o.optString(ACCESS_TOKEN, "")
        // An empty access token means signed out.
        if (accessToken.isEmpty()) return null
        return Account(
            accessToken,
            o.optString(REFRESH_TOKEN, ""),
            o.optString(DEVICE_SERIAL, ""),
            o.optString(CLIENT_ID, ""),
            o.optLong(EXPIRES_AT, 0L),
            o.optString(DISPLAY_NAME, ""),
        )
    }

    private fun saveRefreshed(context: Context, previous: Account, accessToken: String, expiresAt: Long) {
        val ctx = context.applicationContext
        // If the account was removed during the refresh, nothing is written. Keys not overwritten,
        // such as refresh_token and display_name, keep their stored values.
        val data = StoreAccounts.read(ctx, Store.AMAZON) ?: return
        data.put(ACCESS_TOKEN, accessToken)
            .put(DEVICE_SERIAL, previous.deviceSerial)
            .put(CLIENT_ID, previous.clientId)
            .put(EXPIRES_AT, expiresAt)
        StoreAccounts.write(ctx, Store.AMAZON, data)
    }

    /**
     * A valid access token, refreshing it if it has lapsed. Null when signed out, or when the
     * refresh fails and the stored token has already expired.
     */
    @JvmStatic
    fun getValidAccessToken(context: Context): String? {
        val account = load(context) ?: return null
        if (account.fresh()) return account.accessToken
        synchronized(refreshLock) {
            // Re-read under the lock, since another thread may have refreshed while this one
            // waited; this keeps the refresh endpoint to one call.
            val current = load(context) ?: return null
            if (current.fresh()) return current.accessToken
            // If the refresh fails, the stored token is still returned as long as its real expiry
            // has not passed, even inside the five-minute margin.
            return refreshLocked(context, current) ?: current.unexpired()
        }
    }

    /**
     * With no refresh token nothing can be renewed, so the stored token counts as fresh even when
     * expired. Example: 4 minutes left with a refresh token is not fresh and triggers a refresh.
     */
    private fun Account.fresh(): Boolean =
        expiresAt - System.currentTimeMillis() > REFRESH_MARGIN_MS || refreshToken.isEmpty()

    /**
     * An expiresAt of 0, meaning unknown, is never treated as expired here, but fresh() sees it as
     * lapsed, so each call tries a refresh.
     */
    private fun Account.unexpired(): String? =
        accessToken.takeUnless { expiresAt > 0 && expiresAt <= System.currentTimeMillis() }

    /**
     * Forces a refresh when `staleToken` is null or the stored token is still exactly
     * `staleToken`. A token some other caller already replaced is returned as-is instead of
     * hitting the refresh endpoint a second time.
     */
    fun refreshNow(context: Context, staleToken: String?): String? {
        synchronized(refreshLock) {
            val account = load(context) ?: return null
            if (staleToken != null && account.accessToken != staleToken) return account.accessToken
            return refreshLocked(context, account)
        }
    }

    private fun refreshLocked(context: Context, account: Account): String? {
        if (account.refreshToken.isEmpty()) return null
        val result = AmazonNative.call(
            "auth.refresh", JSONObject().put("refreshToken", account.refreshToken)
        )
        // An answer carrying "error" counts as a failure even if it also holds a token.
        val accessToken = result?.takeIf { !it.has("error") }?.optString("access_token", "").orEmpty()
        if (accessToken.isEmpty()) {
            Log.w(TAG, "token refresh failed: ${result?.optString("error").orEmpty().ifEmpty { "no answer" }}")
            return null
        }
        saveRefreshed(
            context, account, accessToken,
            result!!.optLong("expires_at", System.currentTimeMillis() + 3_600_000L)
        )
        return accessToken
    }

    private const val TAG = "AmazonCredentials"

    /** Refresh this long before real expiry. */
    private const val REFRESH_MARGIN_MS = 5L * 60_000

    /** Serialises refresh attempts. */
    private val refreshLock = Any()
}

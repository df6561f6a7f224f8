package com.taldevik.launcher.stores.amazon

import android.util.Log
import android.webkit.WebView
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreLoginActivity
import org.json.JSONObject

/**
 * Amazon's WebView sign-in. The start address, the redirect prefix and the user agent come from
 * the store engine, which also trades the redirect for the account's tokens.
 */
class AmazonLogin(
    override val startUrl: String,
    override val userAgent: String,
    private val redirectPrefix: String,
) : StoreLoginActivity.Flow {
    override fun isRedirect(url: String) = url.startsWith(redirectPrefix)

    override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? {
        val answer = AmazonNative.call("auth.signIn", JSONObject().put("redirectUrl", url))
        if (answer == null || answer.has("error") || answer.optString("access_token").isEmpty()) {
            Log.w(TAG, "sign-in failed: ${answer?.optString("error").orEmpty().ifEmpty { "no answer" }}")
            return activity.getString(R.string.stores_login_error_generic)
        }
        return try {
            AmazonCredentialStore.saveSignIn(activity, answer)
            null
        } catch (e: Exception) {
            Log.w(TAG, "saving the sign-in failed: ${e.javaClass.simpleName}")
            activity.getString(R.string.stores_login_error_generic)
        }
    }

    companion object {
        private const val TAG = "AmazonLogin"

        /** The flow, or null when the engine gives no complete sign-in config. */
        fun create(): StoreLoginActivity.Flow? {
            val cfg = AmazonNative.call("auth.config") ?: return null
            val url = cfg.optString("startUrl").ifEmpty { return null }
            val prefix = cfg.optString("redirectPrefix").ifEmpty { return null }
            return AmazonLogin(url, cfg.optString("webViewUserAgent"), prefix)
        }
    }
}

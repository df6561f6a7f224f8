package com.taldevik.launcher.stores.epic

import android.util.Log
import android.webkit.WebView
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreLoginActivity
import org.json.JSONObject
import org.json.JSONTokener

/** Epic's WebView login. The start URL, redirect prefix and WebView user agent
 *  come from the native library; the authorization code is read from the
 *  redirect page and exchanged there as well.
 *
 *  When the redirect page reports a pending corrective action, the flow sends
 *  the WebView to Epic's account sign-in page instead. */
class EpicLogin(
    override val startUrl: String,
    override val userAgent: String,
    private val redirectPrefix: String,
) : StoreLoginActivity.Flow {
    /**
     * A plain prefix match, so any query string after the prefix still counts as the redirect.
     */
    override fun isRedirect(url: String) = url.startsWith(redirectPrefix)

    /**
     * Always true, so the loaded page text is read and handed to browserStep.
     */
    override val readsPage get() = true

    /**
     * Null keeps the normal flow going. Otherwise the WebView is sent to the account sign-in page.
     */
    override fun browserStep(page: String): String? =
        correctiveAction(page)?.let {
            Log.i(TAG, "the redirect page asks for a corrective action: $it")
            ACCOUNT_SIGN_IN_URL
        }

    override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? {
        // The redirect URL, not the page body, is what gets passed as "text" here.
        val code = EpicNative.call("auth.codeFromPage", JSONObject().put("text", url))
            ?.optString("code", "").orEmpty()
        if (code.isEmpty()) {
            Log.w(TAG, "the redirect page carried no authorization code")
            return activity.getString(R.string.stores_login_error_verification)
        }
        val signIn = JSONObject().put("code", code)
        val reply = EpicNative.call("auth.signIn", signIn)
        // A null reply or one that TokenResult.from rejects ends in the generic error.
        val result = reply?.let { EpicCredentialStore.TokenResult.from(it) }
        if (result == null) {
            val error = reply?.optString("error").orEmpty()
            Log.w(TAG, "code exchange failed: ${error.ifEmpty { "no answer" }}")
            return activity.getString(R.string.stores_login_error_generic)
        }
        // Null means the sign-in succeeded. Otherwise the returned text is the error to show.
        return try {
            EpicCredentialStore.save(activity, result, false)
            null
        } catch (e: Exception) {
            Log.w(TAG, "saving the sign-in failed: ${e.javaClass.simpleName}")
            activity.getString(R.string.stores_login_error_generic)
        }
    }

    companion object {
        private const val TAG = "EpicLogin"

        /** The error code Epic sends while an account action is pending. */
        private const val CORRECTIVE_ACTION_REQUIRED =
            "errors.com.epicgames.oauth.corrective_action_required"

        /** Epic's account sign-in page, opened when the redirect page asks for
         *  a corrective action. */
        const val ACCOUNT_SIGN_IN_URL =
            "https://www.epicgames.com/id/login" +
                "?redirectUrl=https%3A%2F%2Fwww.epicgames.com%2Faccount%2Fpersonal"

        /** null when the page is not an action request; otherwise the action,
         *  or "unknown" when the reply names none. */
        internal fun correctiveAction(page: String): String? {
            // When the page text is itself a JSON string literal, its contents are unwrapped.
            // Anything else is parsed as is.
            val json = (runCatching { JSONTokener(page).nextValue() }
                .getOrNull() as? String) ?: page
            val root = runCatching { JSONObject(json.trim()) }.getOrNull() ?: return null
            if (root.optString("errorCode") != CORRECTIVE_ACTION_REQUIRED) return null
            // A missing metadata object or action name gives "unknown".
            return root.optJSONObject("metadata")
                ?.optString("correctiveAction").orEmpty().ifEmpty { "unknown" }
        }

        /** The flow, or null when the native library provides no complete
         *  login config. */
        fun create(): StoreLoginActivity.Flow? {
            // The start URL and the redirect prefix are required. The user agent may be empty.
            val cfg = EpicNative.call("auth.config") ?: return null
            val url = cfg.optString("startUrl").ifEmpty { return null }
            val prefix = cfg.optString("redirectPrefix").ifEmpty { return null }
            val ua = cfg.optString("webViewUserAgent")
            return EpicLogin(url, ua, prefix)
        }
    }
}

/*
 * Runs Rockstar sign-in inside the store login WebView. It loads a page on the sign-in host,
 * injects the sign-in bridge script when that page finishes, and watches for code URLs as the
 * redirect. The redirect URL then goes to finish, which returns null or an error string.
 */
package com.taldevik.launcher.stores.rockstar

import android.util.Log
import android.webkit.WebView
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.WebCookies

/**
 * Sign-in flow for Rockstar Games accounts in the store login WebView.
 */
class RockstarLogin(
    override val userAgent: String,
) : StoreLoginActivity.Flow {
    override val startUrl: String get() = "https://signin.rockstargames.com/robots.txt"

    override fun isRedirect(url: String): Boolean = RockstarAuth.isCodeUrl(url)

    override fun pageFinished(
        view: WebView,
        url: String,
    ) {
        // The prefix check matches the start URL even with a query string, and no other page gets
        // the bridge.
        if (!url.startsWith("https://signin.rockstargames.com/robots.txt")) return
        // Inject the sign-in bridge once the start page on the sign-in host has loaded.
        view.evaluateJavascript(RockstarAuth.bridgeScript(RockstarAuth.fingerprint(view.context), "launcher")) { result ->
            Log.d("RockstarLogin", "bridge: $result")
        }
    }

    override fun forgetSignIn(done: () -> Unit) {
        // done must run on both paths: from the expiry callback, or directly here if expire
        // throws.
        val expiring = runCatching { WebCookies.expire(RockstarAuth.SIGN_IN_URLS, ".rockstargames.com", listOf("/")) { done() } }
        expiring.onFailure { done() }
    }

    override fun finish(
        activity: StoreLoginActivity,
        view: WebView,
        url: String,
    ): String? {
        // A cancelled sign-in returns null with no error, the same as a completed one.
        if (RockstarAuth.cancelled(url)) return null
        return try {
            val incomplete = RockstarAuth.completeSignIn(activity, url)
            if (incomplete != null) {
                Log.w("RockstarLogin", "sign-in incomplete: $incomplete")
                activity.getString(R.string.stores_login_error_verification)
            } else {
                null
            }
        } catch (e: Exception) {
            // Only the exception class is logged, not its message.
            Log.w("RockstarLogin", "sign-in failed: ${e.javaClass.simpleName}")
            activity.getString(R.string.stores_login_error_generic)
        }
    }
}

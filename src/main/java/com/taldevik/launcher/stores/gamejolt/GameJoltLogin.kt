package com.taldevik.launcher.stores.gamejolt

import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView

import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.WebCookies

/**
 * [StoreLoginActivity.Flow] for Game Jolt. The user signs in on the real
 * gamejolt.com page and the flow is judged by where that page navigates:
 * any gamejolt.com path outside the auth/legal pages counts as the redirect.
 * An authenticated server-side verification then checks the session so a
 * stray navigation cannot complete the flow.
 */
class GameJoltLogin(override val userAgent: String) : StoreLoginActivity.Flow {

    override val startUrl = "https://gamejolt.com/login"

    /**
     * A signed-in visit carries a real path - the game list, the library, the
     * profile, or a game page. The login form, its OAuth callbacks, and the
     * legal/help pages sit under the paths in [AUTH_PATHS], so they never look
     * like the post-login redirect.
     */
    override fun isRedirect(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri.host != HOST && uri.host != "www.$HOST") return false
        val path = uri.path.orEmpty()
        // Matches whole path segments: "/login" and "/login/x" are excluded, "/loginx" is not. An
        // empty or root path counts as a redirect.
        return AUTH_PATHS.none { path == it || path.startsWith("$it/") }
    }

    /**
     * Expires the WebView's gamejolt.com cookies so the next attempt starts
     * from a signed-out browser; [done] runs either way.
     */
    override fun forgetSignIn(done: () -> Unit) {
        // done runs from the expiry callback, or here when expire throws synchronously.
        runCatching { WebCookies.expire(listOf("https://$HOST"), HOST, listOf("/")) { done() } }
            .onFailure {
                Log.w(TAG, "could not clear the previous web sign-in: ${it.javaClass.simpleName}")
                done()
            }
    }

    override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? {
        // Flush pending cookie writes before reading the jar back.
        val cookieManager = CookieManager.getInstance()
        // Without the flush, cookies the page just set may not be read back yet.
        cookieManager.flush()
        val cookieHeader = cookieManager.getCookie("https://$HOST").orEmpty()
        if (cookieHeader.isBlank()) {
            Log.w(TAG, "no cookies after the sign-in redirect")
            return activity.getString(R.string.stores_login_error_verification)
        }
        // Any authenticated listing works here; only the user object in the response is checked.
        val result = GameJoltApi.get("/web/search/games?q=a", cookieHeader)
        // The cookie header is never logged - only cookie names and the
        // response's user keys.
        Log.d(TAG, "verify: code=${result.code} cookies=${cookieHeader.split(';').joinToString(",") {
            it.substringBefore('=').trim() }} userKeys=${result.user?.keys()?.asSequence()?.joinToString(",") ?: ""}")
        // A missing user or an id of zero or less (optLong gives 0 when absent) fails
        // verification.
        val user = result.user?.takeIf { it.optLong("id") > 0 }
            ?: return activity.getString(R.string.stores_login_error_verification)
        // Null means success; a non-null string is the error message for the user.
        return try {
            GameJoltAuth.save(activity, cookieHeader, user)
            null
        } catch (e: Exception) {
            Log.w(TAG, "saving the sign-in failed: ${e.javaClass.simpleName}")
            activity.getString(R.string.stores_login_error_generic)
        }
    }

    companion object {
        private const val TAG = "GameJoltLogin"
        private const val HOST = "gamejolt.com"
        private val AUTH_PATHS = listOf(
            "/login", "/join", "/auth", "/forgot",
            "/terms", "/privacy", "/help", "/legal", "/site-api", "/x", "/oauth",
        )
    }
}

package com.taldevik.launcher.stores.itch

import android.net.Uri
import android.webkit.WebView
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.WebCookies

/**
 * itch.io's sign-in: the user signs in on itch.io, the flow then opens the account's API keys
 * page and takes the key shown there (the user generates one when there is none yet); the key
 * signs the API calls.
 */
class ItchLogin(override val userAgent: String) : StoreLoginActivity.Flow {
    override val startUrl = "https://$HOST/login"

    @Volatile private var key: String? = null

    override fun isRedirect(url: String): Boolean = url.startsWith(API_KEYS)

    override val readsPage: Boolean get() = true

    /** Once signed in (any itch.io page outside the sign-in pages), go to the API keys page. */
    override fun pageFinished(view: WebView, url: String) {
        val uri = Uri.parse(url)
        if (uri.host != HOST) return
        val path = uri.path.orEmpty()
        if (url.startsWith(API_KEYS) || AUTH_PATHS.any { path == it || path.startsWith("$it/") }) return
        view.loadUrl(API_KEYS)
    }

    /** The key on the page, or stay until the user generates one. */
    override fun browserStep(page: String): String? {
        val found = KEY.find(page)?.value ?: return ""
        key = found
        return null
    }

    override fun forgetSignIn(done: () -> Unit) {
        runCatching { WebCookies.expire(listOf("https://$HOST"), HOST, listOf("/")) { done() } }.onFailure { done() }
    }

    override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? {
        val k = key ?: return "No API key was found on the page"
        return ItchAuth.signIn(activity, k)
    }

    companion object {
        private const val HOST = "itch.io"
        private const val API_KEYS = "https://itch.io/user/settings/api-keys"
        private val AUTH_PATHS = listOf("/login", "/register", "/user/forgot-password", "/totp", "/")
        /** itch.io API keys are 40 letters and digits. */
        private val KEY = Regex("\\b[A-Za-z0-9]{40}\\b")
    }
}

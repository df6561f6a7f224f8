package com.taldevik.launcher.stores.gog

import android.webkit.WebView
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.WebCookies

/** GOG's sign-in page in the WebView; the redirect carries the code [GogAuth] trades for tokens. */
class GogLogin(override val userAgent: String) : StoreLoginActivity.Flow {
    override val startUrl: String get() = GogAuth.loginUrl()

    override fun isRedirect(url: String): Boolean = url.startsWith("https://embed.gog.com/on_login_success")

    override fun forgetSignIn(done: () -> Unit) {
        runCatching {
            WebCookies.expire(listOf("https://auth.gog.com", "https://login.gog.com"), ".gog.com", listOf("/")) { done() }
        }.onFailure { done() }
    }

    override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? {
        val code = GogAuth.codeFrom(url) ?: return activity.getString(R.string.stores_login_error_verification)
        return GogAuth.exchange(activity, code)
    }
}

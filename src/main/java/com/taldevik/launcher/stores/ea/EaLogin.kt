package com.taldevik.launcher.stores.ea

import android.util.Log
import android.webkit.WebView
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.WebCookies

/**
 * The EA sign-in screen as a [StoreLoginActivity.Flow]: it opens the pending authorization address, captures the redirect's code and
 * exchanges it with the pending verifier.
 */
internal class EaLogin(private val pending: EaAuth.Pending, override val userAgent: String) : StoreLoginActivity.Flow {
  override val startUrl: String get() = pending.url

  // The redirect's prefix, matched case-insensitively.
  override fun isRedirect(url: String): Boolean = url.startsWith("", true)

  override fun forgetSignIn(done: () -> Unit) = forget(done)

  override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? {
    val code = EaAuth.redirectValue(url, "code")
      ?: return activity.getString(R.string.stores_login_error_verification)
    return try {
      EaAuth.exchange(activity, code, pending.verifier)
      null
    } catch (e: Exception) {
      Log.w("EaLogin", "sign-in failed: ${e.message}")
      activity.getString(R.string.stores_login_error_generic)
    }
  }

  companion object {
    val SIGN_IN_URLS = listOf(
      "https://accounts.ea.com/connect/auth",
      "https://signin.ea.com/p/juno/login",
      ""
    )

    fun forget(done: () -> Unit) {
      runCatching { WebCookies.expire(SIGN_IN_URLS, "", listOf("/")) { done() } }.onFailure { done() }
    }
  }
}

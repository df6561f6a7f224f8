package com.taldevik.launcher.stores.ubisoft

import android.util.Log
import android.webkit.WebView
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.WebCookies
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONTokener

/**
 * The Ubisoft Connect sign-in as a [StoreLoginActivity.Flow]: the user signs in on the web
 * Connect page; once it reaches the logged-in page, the page's `localStorage` sign-in entries
 * are read and [UbisoftAuth] trades their ticket for a session.
 */
class UbisoftLogin(override val userAgent: String) : StoreLoginActivity.Flow {
    override val startUrl: String get() = UbisoftAuth.loginUrl

    override fun isRedirect(url: String): Boolean = UbisoftAuth.isLoggedInPage(url)

    override fun forgetSignIn(done: () -> Unit) {
        runCatching { WebCookies.expire(UbisoftAuth.SIGN_IN_URLS, ".ubisoft.com", listOf("/")) { done() } }
            .onFailure { done() }
    }

    override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? {
        // finish runs off the main thread; the page is read on it and waited for here.
        val latch = CountDownLatch(1)
        var dump = ""
        view.post {
            view.evaluateJavascript(UbisoftAuth.PAGE_SCRIPT) { raw ->
                // The answer is a JSON string literal.
                dump = runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull().orEmpty()
                latch.countDown()
            }
        }
        if (!latch.await(15, TimeUnit.SECONDS) || dump.isEmpty()) {
            Log.w(TAG, "no sign-in data on the page")
            return activity.getString(R.string.stores_login_error_verification)
        }
        return try {
            val error = UbisoftAuth.completeWebSignIn(activity, dump)
            if (error != null) {
                Log.w(TAG, "sign-in incomplete: $error")
                activity.getString(R.string.stores_login_error_verification)
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "sign-in failed: ${e.javaClass.simpleName}")
            activity.getString(R.string.stores_login_error_generic)
        }
    }

    private companion object {
        const val TAG = "UbisoftLogin"
    }
}

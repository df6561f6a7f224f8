package com.taldevik.launcher.stores

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.json.JSONTokener

/**
 * A store's web sign-in. The intent's "store" extra names the store; its [Flow] (from
 * [LoginFlows]) gives the page to open and recognises the redirect that ends the sign-in, and
 * [Flow.finish] turns it into a saved account.
 */
class StoreLoginActivity : Activity() {

    /** One store's sign-in in the WebView. */
    interface Flow {
        /** The first page to open. */
        val startUrl: String

        /** The WebView's user agent; empty keeps the default. */
        val userAgent: String

        /** True for the address the sign-in ends on. */
        fun isRedirect(url: String): Boolean

        /**
         * Completes the sign-in from the redirect [url] (off the main thread). Null on success,
         * else the message to show.
         */
        fun finish(activity: StoreLoginActivity, view: WebView, url: String): String?

        /** Clears an earlier web sign-in, then runs [done]. */
        fun forgetSignIn(done: () -> Unit) = done()

        /** The redirect page's text is read and handed to [browserStep] before [finish]. */
        val readsPage: Boolean get() = false

        /** Called when any page finished loading. */
        fun pageFinished(view: WebView, url: String) {}

        /**
         * An address to send the WebView to instead of finishing, "" to stay on the page (it is
         * read again when it next finishes loading), or null to finish.
         */
        fun browserStep(page: String): String? = null
    }

    private var store: Store? = null
    private var flow: Flow? = null
    private var webView: WebView? = null
    @Volatile private var finishing = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = Store.byId(intent.getStringExtra("store").orEmpty())
        if (store == null) {
            finish()
            return
        }
        this.store = store
        val view = WebView(this)
        webView = view
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.cacheMode = WebSettings.LOAD_DEFAULT
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
        val defaultAgent = view.settings.userAgentString.orEmpty()
        val flow = runCatching { LoginFlows.forStore(store, defaultAgent) }.getOrNull()
        if (flow == null) {
            StoresState.logLine("${store.label}: sign-in is not available")
            StoresState.problems[store] = "${store.label}: sign-in is not available"
            finish()
            return
        }
        this.flow = flow
        if (flow.userAgent.isNotEmpty()) view.settings.userAgentString = flow.userAgent
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (!flow.readsPage && flow.isRedirect(url)) {
                    complete(v, url)
                    return true
                }
                return false
            }

            override fun onPageFinished(v: WebView, url: String) {
                flow.pageFinished(v, url)
                if (finishing || !flow.isRedirect(url)) return
                if (!flow.readsPage) {
                    complete(v, url)
                    return
                }
                v.evaluateJavascript("document.body ? document.body.innerText : ''") { raw ->
                    // The answer is a JSON string literal.
                    val page = runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull() ?: raw.orEmpty()
                    val next = flow.browserStep(page)
                    when {
                        next == null -> complete(v, url)
                        next.isNotEmpty() -> v.loadUrl(next)
                    }
                }
            }
        }
        setContentView(view)
        flow.forgetSignIn { runOnUiThread { if (!isDestroyed) view.loadUrl(flow.startUrl) } }
    }

    private fun complete(view: WebView, url: String) {
        if (finishing) return
        finishing = true
        val flow = flow ?: return
        val store = store ?: return
        Thread({
            val error = try {
                flow.finish(this, view, url)
            } catch (e: Exception) {
                Log.w("StoreLogin", "${store.id}: sign-in failed: ${e.javaClass.simpleName}")
                e.message ?: e.javaClass.simpleName
            }
            runOnUiThread {
                if (error == null) {
                    StoresState.logLine("${store.label}: signed in")
                    StoresState.expired.remove(store)
                    StoresState.refresh(this)
                } else {
                    StoresState.logLine("${store.label}: sign-in failed: $error")
                    StoresState.problems[store] = error
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                }
                finish()
            }
        }, "store-login").start()
    }

    override fun onDestroy() {
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val view = webView
        if (view != null && view.canGoBack()) view.goBack() else super.onBackPressed()
    }
}

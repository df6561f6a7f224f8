package com.taldevik.launcher.stores.xbox

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoresState
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeoutException

/**
 * The Xbox sign-in, in its own process (":xboxlogin", with its own WebView data). The Xodus
 * backend runs the Microsoft device sign-in (`sign-in --progress-json`): it prints the page and
 * code to open (`{"verificationUri", "userCode"}`), which this activity shows in a WebView, and,
 * once the account is confirmed, stores the tokens through [XboxCredentials] and prints
 * `{"account"}`. The account name is then saved beside the tokens.
 */
class XboxLoginActivity : Activity() {
    private var webView: WebView? = null
    @Volatile private var child: Xodus.Child? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = WebViewClient()
        webView = view
        setContentView(view)
        val app = applicationContext
        Thread({
            val error = try {
                signIn(app) { uri -> runOnUiThread { if (!isDestroyed) view.loadUrl(uri) } }
                null
            } catch (e: Throwable) {
                failure(e)
            }
            runOnUiThread {
                if (error == null) {
                    StoresState.logLine("Xbox: signed in")
                } else {
                    StoresState.logLine("Xbox: sign-in failed ($error)")
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                }
                finish()
            }
        }, "xbox-sign-in").start()
    }

    /** Runs the backend's sign-in to the end, opening each page it asks for through [open]. */
    private fun signIn(app: android.content.Context, open: (String) -> Unit) {
        val started = Xodus.start(app, listOf("sign-in", "--progress-json"))
        child = started
        started.use { c ->
            var account: String? = null
            c.process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val json = runCatching { JSONObject(line) }.getOrNull() ?: return@forEach
                    json.optString("verificationUri").takeIf { it.isNotEmpty() }?.let { uri ->
                        val code = json.optString("userCode")
                        open(if (code.isNotEmpty() && !uri.contains("otc=")) "$uri?otc=$code" else uri)
                    }
                    json.optString("account").takeIf { it.isNotEmpty() }?.let { account = it }
                }
            }
            val exit = c.process.waitFor()
            if (exit != 0) error("Xbox sign-in did not complete.")
            val name = account ?: error("Xbox sign-in did not name the account.")
            XboxCredentials.storage(app) {
                val doc = StoreAccounts.read(app, Store.XBOX) ?: JSONObject()
                StoreAccounts.write(app, Store.XBOX, doc.put("account", name))
            }
        }
    }

    override fun onDestroy() {
        runCatching { child?.process?.destroy() }
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    companion object {
        /** A short reason for [error] to show or log, without the backend's own text. */
        fun failure(error: Throwable): String = when (error) {
            is TimeoutException -> "timed out"
            is IOException -> "network"
            is IllegalStateException -> error.message ?: "failed"
            is SecurityException -> "not allowed"
            else -> error.javaClass.simpleName
        }
    }
}

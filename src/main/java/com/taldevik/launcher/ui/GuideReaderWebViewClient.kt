package com.taldevik.launcher.ui

import android.os.SystemClock
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

import kotlin.jvm.internal.Ref

internal class GuideReaderWebViewClient(private val approvedUntil: Ref.LongRef, private val url: String, private val restore: Ref.FloatRef, private val onStopped: () -> Unit) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
        val now = SystemClock.uptimeMillis()
        // Um toque libera redirecionamentos pelos próximos 10 s.
        if (req.hasGesture()) approvedUntil.element = now + 10_000
        // A gesture always counts. A redirect passes only while the window opened by the last
        // gesture is still open.
        val allowed = readerAllows(url, req.url, req.hasGesture() || (req.isRedirect && now < approvedUntil.element))
        // Returning true cancels the navigation, so a URL that readerAllows rejects never loads.
        return !allowed
    }

    /**
     * Blocked hosts get an empty body without touching the network; null lets the request proceed
     * normally.
     */
    override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? =
        if (ReaderAds.blocks(req.url.host)) WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0))) else null

    override fun onPageFinished(view: WebView, url: String) {
        // Restaura uma vez a posição relativa pedida; o scroll é resolvido
        // aqui, com a altura já conhecida.
        if (restore.element > 0f) {
            val f = restore.element
            // Cleared before the delayed scroll, so later page loads keep their own position.
            restore.element = 0f
            view.postDelayed({
                // Example: contentHeight 2000, scale 1.5, f 0.5 gives y = 1500.
                view.scrollTo(0, (view.contentHeight * view.scale * f).toInt())
            }, 400)
        }
    }

    // Processo do renderer morto: avisa e não derruba o app.
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        onStopped()
        // True reports the loss as handled; this WebView must not be used afterwards.
        return true
    }
}

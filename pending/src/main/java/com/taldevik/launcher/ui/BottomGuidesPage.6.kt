package com.taldevik.launcher.ui

import android.net.Uri
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.taldevik.launcher.session.GuideLibrary
import com.taldevik.launcher.session.SteamGuides
import java.io.File
import kotlin.jvm.internal.Ref

/** One guide in the list: preview thumbnail, title, and author and star rating as subtitle. */
@Composable
fun GuideRow(guide: SteamGuides.Guide, onOpen: () -> Unit) {
    val pal = LocalPalette.current
    // Empty author or zero stars are dropped so no stray separator appears; stars must not be
    // negative.
    val meta = listOfNotNull(guide.author.ifEmpty { null }, "★".repeat(guide.stars).ifEmpty { null }).joinToString(" · ")
    PanelRow(
        title = guide.title,
        subtitle = meta,
        identity = "guide-" + guide.id,
        badge = {
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(pal.line),
                contentAlignment = Alignment.TopStart
            ) {
                guide.preview?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            }
        },
        onPrimary = onOpen
    )
}

/** Whether the reader WebView may load [target] while on [start]. Only http(s); Steam chat hosts
 *  and user-initiated navigations pass, anything else must stay on the start page's site
 *  (subdomains count). */
fun readerAllows(start: String, target: Uri, userInitiated: Boolean): Boolean {
    // URIs without a host, such as data: or about:, are refused.
    val host = target.host ?: return false
    if (target.scheme != "https" && target.scheme != "http") return false
    if (steamChatAllows(host) || userInitiated) return true
    // A start URL without a host blocks every navigation that is not chat or user-initiated.
    val startSite = Uri.parse(start).host?.let { siteOf(it) } ?: return false
    return siteOf(host) == startSite
}

/**
 * Keeps the last two labels: "guides.example.com" and "example.com" both give "example.com". A
 * single-label host is returned as is.
 */
private fun siteOf(host: String): String = host.split('.').takeLast(2).joinToString(".")

/** The guide reader's `WebView`: reports scroll progress and hands long-pressed links to
 *  [onLongPressLink]. */
@Composable
private fun GuideReader(
    url: String,
    initialProgress: Float,
    onProgress: (url: String, fraction: Float) -> Unit,
    onPageFinished: () -> Unit,
    onReady: (WebView?) -> Unit,
    onLongPressLink: (String) -> Unit
) {
    val ctx = LocalContext.current
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                isFocusable = false; isFocusableInTouchMode = false
                setBackgroundColor(0xFF1B2838.toInt())
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowContentAccess = false
                // File access only for pages saved in the guide library.
                settings.allowFileAccess = url.startsWith("file:") && GuideLibrary.isSaved(ctx, File(Uri.parse(url).path.orEmpty()))
                // Mutable holders shared with the client; progress starts at the saved value.
                val lastPct = Ref.FloatRef().apply { element = initialProgress }
                // Deadline 10 s after creation, on the uptime clock so wall-clock changes don't
                // move it.
                val hudClicksUntil = Ref.LongRef().apply { element = SystemClock.uptimeMillis() + 10_000 }
                webViewClient = GuideReaderWebViewClient(hudClicksUntil, url, lastPct, onPageFinished)
                setOnLongClickListener { v ->
                    val hit = (v as WebView).hitTestResult
                    val link = hit.extra
                    // Only image hits with http(s) links are handled; returning false keeps the
                    // WebView's default long-press.
                    if ((hit.type == WebView.HitTestResult.IMAGE_TYPE || hit.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
                        && link != null && link.startsWith("http")
                    ) {
                        onLongPressLink(link); true
                    } else false
                }
                setOnScrollChangeListener { v, _, scrollY, _, _ ->
                    val wv = v as WebView
                    val page = wv.contentHeight * wv.scale
                    val currentUrl = wv.url
                    // Content height is scaled into view pixels: 2000 × 1.5 = 3000, so scrollY
                    // 1500 reports 0.5. The zero check skips events before layout.
                    if (currentUrl != null && page > 0f) onProgress(currentUrl, scrollY / page)
                }
                // The caller gets the view before loading starts.
                onReady(this)
                loadUrl(url)
            }
        },
        onRelease = { webView ->
            webView.url?.let { loadedUrl ->
                onProgress(loadedUrl, webView.scrollY / (webView.contentHeight * webView.scale).coerceAtLeast(1f))
            }
            onReady(null)
            webView.destroy()
        }
    )
}

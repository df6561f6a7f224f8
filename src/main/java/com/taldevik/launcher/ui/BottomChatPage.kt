package com.taldevik.launcher.ui

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/** Steam's web chat, signed in with the session's Steam cookies. */
private const val STEAM_CHAT_URL = "https://steamcommunity.com/chat/"

/** The hosts Steam's web chat runs on: the community, the store and their static content. */
internal fun steamChatAllows(host: String): Boolean =
    listOf("steamcommunity.com", "steampowered.com", "steamstatic.com", "steamserver.net")
        .any { host == it || host.endsWith(".$it") }

/**
 * The bottom screen's chat page: Steam's web chat in a WebView. The session's Steam web login is
 * copied into the WebView's cookie jar first, so the chat opens signed in; links to other sites
 * stay out of the page.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun BottomChatPage() {
    val context = LocalContext.current
    var ready by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        val jar = CookieManager.getInstance()
        for (cookie in withContext(Dispatchers.IO) { guidesPanelCookies(context) }) {
            if (!steamChatAllows(cookie.host)) continue
            suspendCancellableCoroutine { done ->
                jar.setCookie("https://${cookie.host}", cookie.header) { done.resume(Unit) }
            }
        }
        ready = true
    }
    if (!ready) return
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val host = request.url.host ?: return true
                        return !steamChatAllows(host)
                    }
                }
                loadUrl(STEAM_CHAT_URL)
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = { it.destroy() },
    )
}

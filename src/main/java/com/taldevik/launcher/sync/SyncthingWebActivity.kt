/*
 * Shows the Syncthing web UI in a WebView under a header with a back link, a title, the proxy's
 * host and a reload button. While Syncthing.phase is RUNNING, a SyncthingProxy is obtained and
 * remembered. When the proxy changes, DisposableEffect closes the old one and a new WebView is
 * built for the new one. The field web holds the newest WebView so that back, reload and onDestroy
 * can reach it outside composition. A top-level function builds a script that makes the folder
 * path input read-only.
 */
package com.taldevik.launcher.sync

import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.taldevik.launcher.R
import com.taldevik.launcher.core.AppUiPrefs
import com.taldevik.launcher.ui.BackLink
import com.taldevik.launcher.ui.TaldeVikTheme
import com.taldevik.launcher.ui.LocalPalette
import com.taldevik.launcher.ui.SecondaryButton
import org.json.JSONObject

class SyncthingWebActivity : ComponentActivity() {

    /** The WebView currently shown, if any. */
    private var web: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TaldeVikTheme(scale = AppUiPrefs.scale(this)) { Screen() }
        }
    }

    /**
     * Only the newest WebView is left to destroy here, because webView destroys each earlier one
     * when it replaces it.
     */
    override fun onDestroy() {
        // Clean up resources for the WebView.
        web?.destroy()
        web = null
        super.onDestroy()
    }

    @Composable
    private fun Screen() {
        val colors = MaterialTheme.colorScheme
        val palette = LocalPalette.current
        // The proxy below is keyed on this boolean, so a phase change that leaves running
        // unchanged keeps the same proxy.
        val running = Syncthing.phase == Syncthing.Phase.RUNNING

        // Web UI proxy, only while Syncthing runs.
        val proxy: SyncthingProxy? =
            remember(running) { if (running) Syncthing.webUiProxy(this) else null }

        // Shut the proxy down when it is replaced or the screen leaves.
        DisposableEffect(proxy) { onDispose { proxy?.close() } }

        // Close on sync stop.
        LaunchedEffect(Syncthing.phase) {
            // The effect restarts on every phase change, but only OFF closes the screen; any other
            // phase that is not RUNNING shows the not-running message.
            if (Syncthing.phase == Syncthing.Phase.OFF) finish()
        }

        // Back goes through the WebView history first.
        BackHandler {
            val view = web
            // With no WebView, or with one whose history is empty, back closes the activity
            // instead.
            if (view != null && view.canGoBack()) view.goBack() else finish()
        }

        Column(
            Modifier
                .fillMaxSize()
                .background(colors.background)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(colors.surface)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BackLink(label = stringResource(R.string.mode_back)) { finish() }
                Text(
                    stringResource(R.string.sync_web_title),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = colors.onBackground,
                )
                Box(Modifier.weight(1f))
                // Shows the host and port of the proxy URL, or an empty string when the URL has no
                // authority.
                proxy?.let {
                    Text(
                        Uri.parse(it.url).authority ?: "",
                        fontSize = 12.5.sp,
                        fontFamily = FontFamily.Monospace,
                        color = colors.onSurfaceVariant,
                    )
                }
                // Reload acts on whatever WebView the field web holds, and does nothing when it is
                // null.
                SecondaryButton(
                    label = stringResource(R.string.sync_web_reload),
                    compact = true,
                    onClick = { web?.reload() },
                )
            }
            Box(Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(palette.line))

            if (proxy == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.sync_not_running),
                        fontSize = 14.sp,
                        color = colors.onSurfaceVariant,
                    )
                }
            } else {
                // One WebView per proxy.
                val view = remember(proxy) { webView(proxy.url, proxy.cookie) }
                // The factory hands over the remembered instance, so recomposition keeps the same
                // WebView and page state until the proxy changes.
                AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
            }
        }
    }

    /**
     * Destroys the previous WebView before storing the new one, so the field web always points at
     * the view for the current proxy.
     */
    private fun webView(url: String, cookie: String): WebView = WebView(this).also { view ->
        web?.destroy()
        web = view

        // Authority handed to the WebViewClient.
        val allowedAuthority = Uri.parse(url).authority

        view.setBackgroundColor(0xFF0A0B0D.toInt())
        view.settings.apply {
            // Page scripts are allowed to run and to use DOM storage.
            javaScriptEnabled = true
            domStorageEnabled = true
            // No file:// or cross-context content reads.
            allowFileAccess = false
            allowContentAccess = false
        }

        CookieManager.getInstance().apply {
            // Cookies must be accepted for the proxy cookie set below to be stored and sent.
            setAcceptCookie(true)
        }

        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                request.url.authority != allowedAuthority
        }

        // HttpOnly keeps the cookie out of page scripts, and SameSite=Strict stops it from being
        // sent on requests started by other sites.
        val setCookie = "$cookie; HttpOnly; SameSite=Strict"
        // Loading starts only from the setCookie callback, so the first request already carries
        // the cookie; loading earlier could send the request without it.
        CookieManager.getInstance().setCookie(url, setCookie) { view.loadUrl(url) }
    }
}

/**
 * Builds a script that makes the Syncthing folder path input read-only, drops its `list`
 * datalist and shows [note] beneath it, re-applying whenever the page changes.
 */
internal fun lockFolderPath(note: String): String = """
    (function (note) {
      if (window.taldevikPathLock) return;
      window.taldevikPathLock = true;
      function lock() {
        var input = document.getElementById('folderPath');
        if (!input) return;
        if (!input.readOnly) input.readOnly = true;
        if (input.hasAttribute('list')) input.removeAttribute('list');
        if (!document.getElementById('taldevik-path-note')) {
          var p = document.createElement('p');
          p.id = 'taldevik-path-note';
          p.className = 'help-block';
          p.textContent = note;
          input.parentNode.insertBefore(p, input.nextSibling);
        }
      }
      new MutationObserver(lock).observe(document.documentElement, { subtree: true, childList: true, attributes: true, attributeFilter: ['readonly'] });
      lock();
    })(${JSONObject.quote(note)});
""".trimIndent()

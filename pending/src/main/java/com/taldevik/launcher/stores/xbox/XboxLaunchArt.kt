package com.taldevik.launcher.stores.xbox

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ComposeView
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.ui.TaldeVikTheme

/**
 * Art shown while an Xbox title launches. Loading is best-effort: a missing image or failed lookup is
 * only logged.
 */
class XboxLaunchArt(private val activity: Activity, private val log: (String) -> Unit) {

    /** Image URLs to show; a snapshot list so the UI recomposes as entries are added. */
    internal val urls: SnapshotStateList<String> = mutableStateListOf<String>()
    private var visible by mutableStateOf(true)

    /** False once [hide] has been called. */
    @Volatile var shown = true
        private set

    fun view(title: String, onCancel: () -> Unit): ComposeView =
        ComposeView(activity).apply {
            setContent { TaldeVikTheme { LaunchArt(urls, title, visible, onCancel) } }
        }

    /**
     * Looks up art for [product] off the main thread: the cached library image first, then the catalog's
     * launch art, each added to [urls] on the UI thread.
     */
    fun load(product: String) {
        // An empty product skips both the lookup and the thread.
        if (product.isEmpty()) return
        val app = activity.applicationContext
        Thread({
            try {
                // Without a signed-in Xbox account, no art is loaded and nothing is logged.
                val msa = StoreAccounts.signedInAs(app, Store.XBOX) ?: return@Thread
                val xbox = XboxLibraryCache.read(app, msa, Xodus.market())
                val fallback = xbox?.games?.firstOrNull { it.id == product }?.imageUrl
                // The cached image is added only while the list is still empty, so it never
                // follows catalog art.
                if (fallback != null) activity.runOnUiThread { if (urls.isEmpty()) urls.add(fallback) }
                val portrait = XboxCatalog.launchArt(product)
                // Filtering on the UI thread against the live list skips duplicates, such as
                // catalog art matching the cached image.
                if (portrait.isNotEmpty()) activity.runOnUiThread { urls.addAll(portrait.filter { it !in urls }) }
            } catch (error: Throwable) {
                log("launch art: ${error.javaClass.simpleName}")
            }
        }, "launch-art").start()
    }

    fun hide() {
        // [shown] changes at once on the calling thread. The Compose state [visible] changes only
        // on the UI thread.
        shown = false
        activity.runOnUiThread { visible = false }
    }
}

/*
 * Connects the Amazon store to the launcher's shared store interface. Sign-in opens the login
 * activity, sign-out deregisters and forgets the local library, and sync and shelf loading run on
 * named background threads. Installs become queued downloads. Results reach the UI through changes
 * posted into StoresState, not return values, and only signIn first checks that the native engine
 * is loaded.
 */
package com.taldevik.launcher.stores.amazon

import android.content.Context
import android.content.Intent
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.LoginFlows
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import java.io.File
import org.json.JSONObject

object AmazonBackend : StoreBackend {
    override val store = Store.AMAZON

    /**
     * Runs on first use of this object, so the Amazon login flow is registered only after
     * AmazonBackend has been touched.
     */
    init {
        LoginFlows.setAmazonFlow { AmazonLogin.create() }
    }

    /** True when the store engine isn't loaded; logs it and shows it as the store's
     *  problem. */
    private fun engineMissing(): Boolean {
        if (AmazonNative.ready()) return false
        StoresState.logLine("Amazon Games: the store engine is not available")
        // The log line is written at once, while the problem entry is set through
        // StoresState.post.
        StoresState.post {
            StoresState.problems[store] =
                "Amazon Games: the store engine is not available"
        }
        return true
    }

    override fun signIn(context: Context) {
        if (engineMissing()) return
        context.startActivity(
            Intent(context, StoreLoginActivity::class.java)
                .putExtra("store", store.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun signOut(context: Context) {
        val app = context.applicationContext
        // Deregister in the background; failures there or here still let the
        // local library be forgotten.
        runCatching {
            // The token is read on the caller's thread, and the deregister call runs on its own
            // thread so signOut does not wait on it; with no token, deregistration is skipped.
            val acct = AmazonCredentialStore.load(app)
            val at = acct?.accessToken
            if (!at.isNullOrEmpty()) Thread({
                runCatching {
                    val p = JSONObject().put("accessToken", at)
                    AmazonNative.call("auth.deregister", p)
                }
            }, "amazon-deregister").start()
        }
        // Runs straight after the thread starts, without waiting for deregistration to finish.
        runCatching { AmazonLibrary.forget(app) }
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        Thread({ AmazonLibrary.sync(app, force) }, "amazon-sync").start()
    }

    /** Shows the cached shelf art first, then the art from a fresh pull made on a
     *  background thread. */
    override fun loadShelves(context: Context, force: Boolean) {
        val app = context.applicationContext
        // Cached art is posted first; if the fresh pull returns null, the cached art stays shown.
        AmazonShelves.cached(app)?.let { cached ->
            StoresState.post { withArt(cached.art) }
        }
        Thread({
            AmazonShelves.featured(app, force)?.let { fresh ->
                StoresState.post { withArt(fresh.art) }
            }
        }, "amazon-shelves").start()
    }

    /** Replaces only the art of this store's shelves, keeping the other rows. */
    private fun withArt(art: List<String>) {
        // With no existing shelves, only the art row is filled; otherwise the four other rows are
        // copied over unchanged.
        val current = StoresState.shelves[store]
        StoresState.shelves[store] =
            if (current == null) StoreShelves(art = art)
            else StoreShelves(current.whatsNew, current.deals, current.free, current.trending, art)
    }

    override fun install(context: Context, item: CatalogItem, root: File) {
        val app = context.applicationContext
        val eid = item.extra["entitlementId"]
        // A missing or empty entitlement id is logged and nothing is queued.
        if (eid.isNullOrEmpty()) {
            StoresState.logLine("amazon: \"${item.title}\" has no entitlement to download with")
            return
        }
        // Write into the game's own folder under the library root.
        val gameDir = StoreInstallRoot.folderFor(
            app,
            Store.AMAZON,
            item.id,
            item.title,
            root,
        )
        val entry = DownloadEntry(
            store, item.id, item.title, item.imageUrl,
            bytesTotal = item.sizeBytes,
            location = StoreInstallRoot.labelFor(app, gameDir),
        )
        // The installer is built by the lambda, so it is created only when the queue asks for it.
        DownloadQueue.enqueue(app, entry) { AmazonInstaller(app, item, gameDir) }
    }

    override fun uninstall(context: Context, game: InstalledStoreGame) {
        // Nothing to do for Amazon games.
    }
}

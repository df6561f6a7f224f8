/*
 * Connects the app's generic store layer to Ubisoft Connect. The first access to the object
 * registers a login flow and a cloud-save locator in shared registries. Sign-in opens the login
 * activity, and sign-out clears auth, the cached library and cookies. Library sync and shelf
 * fetches run on background threads and change StoresState only inside StoresState.post. Catalog
 * results are marked owned against the current library, and installs go to the download queue with
 * a factory that builds the installer.
 */
package com.taldevik.launcher.stores.ubisoft

import android.content.Context
import android.content.Intent

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.CloudSaves
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.LoginFlows
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreFront
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.WebCookies
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue

import java.io.File

import org.json.JSONException

/** The Ubisoft Connect [StoreBackend]: UI-facing login/sync/browse, over the download engine. */
object UbisoftBackend : StoreBackend {
    override val store = Store.UBISOFT

    /**
     * These registrations only exist once something has touched UbisoftBackend, because an
     * object's init runs on its first access.
     */
    init {
        LoginFlows.ubisoftFlow = { ua -> UbisoftLogin(ua) }
        CloudSaves.places[Store.UBISOFT] = ::cloudPlace
    }

    /**
     * Where [game]'s saves go: the cloud record of its product, with the slot files Connect keeps
     * in its own prefix (savegames/<user>/<product>).
     */
    private fun cloudPlace(context: Context, game: InstalledStoreGame): CloudSaves.Place? {
        // A game without a numeric productId in its sidecar gets no cloud place; null is returned
        // rather than an error.
        val product = game.sidecar.extra["productId"]?.toLongOrNull() ?: return null
        // A missing session throws rather than returning null, so a known product without sign-in
        // reaches the caller as a message.
        val session = UbisoftAuth.current(context) ?: error("Sign in to Ubisoft again.")
        // With user abc and product 123, saves land in savegames/abc/123 inside the prefix.
        val folder = File(UbisoftConnect.prefix(context),
            "pfx/drive_c/Program Files (x86)/Ubisoft/Ubisoft Game Launcher/savegames/${session.userId}/$product")
        return CloudSaves.Place(UbisoftCloudTransport(UbisoftCloud(session, product), session.userId), folder)
    }

    override fun signIn(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        context.startActivity(Intent(context, StoreLoginActivity::class.java)
            .putExtra("store", Store.UBISOFT.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun signOut(context: Context) {
        UbisoftAuth.signOut(context.applicationContext)
        UbisoftLibrary.reset()
        // Cookie expiry is best effort: any exception is swallowed so sign-out still finishes.
        runCatching { WebCookies.expire(UbisoftAuth.SIGN_IN_URLS, ".ubisoft.com", listOf("/")) { } }
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        Thread({ UbisoftLibrary.sync(app, force) }, "ubisoft-sync").start()
    }

    override fun loadShelves(context: Context, force: Boolean) {
        val app = context.applicationContext
        // The account is captured before fetching, so shelves that arrive after an account switch
        // are dropped at the check below.
        val forAccount = UbisoftLibrary.account()
        // Cached shelves show immediately and are replaced once the fresh fetch arrives.
        UbisoftStore.cached(app)?.let { cached ->
            StoresState.post {
                StoresState.shelves[store] =
                    StoreFront.markOwned(cached, StoresState.library[store], UbisoftStore::sameGame)
            }
        }
        Thread({
            // A null result ends the thread without touching the cached shelves.
            val shelves = UbisoftStore.featured(app, force) ?: return@Thread
            StoresState.post {
                if (UbisoftLibrary.account() == forAccount)
                    StoresState.shelves[store] =
                        StoreFront.markOwned(shelves, StoresState.library[store], UbisoftStore::sameGame)
            }
        }, "ubisoft-shelves").start()
    }

    /**
     * Runs on the caller's thread; JSON parse failures propagate to the caller.
     */
    @Throws(JSONException::class)
    override fun search(context: Context, query: String): List<CatalogItem> =
        StoreFront.markOwned(UbisoftStore.search(query), StoresState.library[store], UbisoftStore::sameGame)

    override fun install(context: Context, item: CatalogItem, root: File) {
        val app = context.applicationContext
        // The engine check comes before any folder or queue work, reporting through both the log
        // and the problems map.
        if (!UbisoftNative.ready()) {
            StoresState.logLine("Ubisoft: the store engine is not available"); StoresState.post { StoresState.problems[store] = "Ubisoft: the store engine is not available" }; return
        }
        val dest = StoreInstallRoot.folderFor(app, store, item.id, item.title, root)
        val meta = DownloadEntry(store, item.id, item.title, item.tallImageUrl ?: item.imageUrl,
            bytesTotal = item.sizeBytes,
            location = StoreInstallRoot.labelFor(app, dest))
        // The lambda defers creating the installer until the queue invokes it.
        DownloadQueue.enqueue(app, meta) { UbisoftInstaller(app, item, dest) }
    }

    override fun uninstall(context: Context, game: InstalledStoreGame) { /* not implemented */ }
}

/*
 * Connects Rockstar to the shared stores hub by translating each hub action into calls on the
 * Rockstar-specific helpers. Sign-out clears the stored auth and synced library, then expires web
 * cookies. Shelves and search both mark catalogue items as owned against StoresState.library, so
 * ownership reflects the last completed library sync. Installs resolve a target folder, describe
 * it in a DownloadEntry, and hand the queue a factory for the installer.
 */
package com.taldevik.launcher.stores.rockstar

import android.content.Context
import android.content.Intent
import com.taldevik.launcher.stores.CatalogItem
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

/**
 * Rockstar (Social Club) plugged into the stores hub: sign-in, syncing owned titles, shelves and search
 * from [RockstarCatalog], and downloads through [RockstarInstaller].
 */
object RockstarBackend : StoreBackend {

    override val store: Store = Store.ROCKSTAR

    // Registers the shared login screen's Rockstar flow.
    init {
        // Runs once, on first access to this object; the registered factory builds a new
        // RockstarLogin for each user agent it is given.
        LoginFlows.setRockstarFlow { userAgent -> RockstarLogin(userAgent) }
    }

    override fun signIn(context: Context) {
        context.startActivity(
            Intent(context, StoreLoginActivity::class.java)
                .putExtra("store", store.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun signOut(context: Context) {
        RockstarAuth.signOut(context.applicationContext)
        RockstarLibrary.reset()
        // Also expire the sign-in cookies so the next sign-in isn't silently still logged in; failures
        // are ignored.
        runCatching {
            WebCookies.expire(RockstarAuth.SIGN_IN_URLS, ".rockstargames.com", listOf("/")) { }
        }
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        // The application context is captured so the background thread does not hold on to an
        // Activity.
        val appContext = context.applicationContext
        // Each call starts a separate named thread, so the caller never waits for the sync.
        Thread({ RockstarLibrary.sync(appContext) }, "rockstar-sync").start()
    }

    override fun loadShelves(context: Context, force: Boolean) {
        // Catalogue shelves with the titles already in the synced library marked as owned.
        StoresState.post {
            StoresState.shelves[store] = StoreFront.markOwned(
                RockstarCatalog.shelves(),
                StoresState.library[store],
                RockstarCatalog::sameGame,
            )
        }
    }

    override fun search(context: Context, query: String): List<CatalogItem> =
        StoreFront.markOwned(RockstarCatalog.search(query), StoresState.library[store], RockstarCatalog::sameGame)

    override fun install(context: Context, item: CatalogItem, root: File) {
        val appContext = context.applicationContext
        // The folder is derived from the item's id and title under root, and its label is what the
        // download entry shows as its location.
        val folder = StoreInstallRoot.folderFor(appContext, store, item.id, item.title, root)
        val entry = DownloadEntry(
            store = store, appId = item.id, name = item.title,
            iconUrl = item.tallImageUrl ?: item.imageUrl, bytesTotal = item.sizeBytes,
            location = StoreInstallRoot.labelFor(appContext, folder),
        )
        // The installer is passed as a lambda rather than built here, so the queue decides when to
        // create it.
        DownloadQueue.enqueue(appContext, entry) { RockstarInstaller(appContext, item, folder) }
    }

    override fun uninstall(context: Context, game: InstalledStoreGame) { }
}

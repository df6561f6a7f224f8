/*
 * Connects the Xbox store to the shared StoresState. Sign-in opens XboxLoginActivity in a new
 * task, and sign-out drops the credentials and the cached library. syncLibrary and loadShelves
 * each run on their own thread and post their results through StoresState.post. syncLibrary shows
 * the cached snapshot first. When there is no snapshot, or it asks for a refresh, it runs Xodus
 * `library --json`, prices the entitlements through XboxCatalog, and writes the result back to the
 * cache. The generation counter links signOut and syncLibrary, and search and loadShelves mark
 * catalog items with the access values held in the synced library.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.content.Intent
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.mergeItems
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * The Xbox [StoreBackend]. Signing in runs in [XboxLoginActivity] (its own process); the library
 * comes from the Xodus backend's entitlements snapshot priced against the Microsoft Store catalog
 * ([XboxCatalog]), cached per account in [XboxLibraryCache]; installs run [XboxInstaller].
 */
object XboxBackend : StoreBackend {
    override val store = Store.XBOX

    /** Bumped on sign-out; a sync started before it is dropped. */
    private val generation = AtomicInteger()

    override fun signIn(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context.
        context.startActivity(
            Intent(context, XboxLoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /** Keeps only the device slot of the account, and forgets the cached library. */
    override fun signOut(context: Context) {
        val app = context.applicationContext
        // The counter is bumped before clearing, so a sync already running fails its generation
        // check and skips writing.
        generation.incrementAndGet()
        // Each step is wrapped on its own, so a failing invalidate still lets the cache be
        // cleared.
        runCatching { XboxCredentials.invalidate(app) }
        runCatching { XboxLibraryCache.clear(app) }
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        // The generation is read on the caller's thread before the worker starts, so any later
        // signOut is seen by the check below.
        val gen = generation.get()
        Thread({
            val account = StoreAccounts.signedInAs(app, store)
            if (account == null) {
                StoresState.post { StoresState.problems[store] = StoresState.notSignedInLine(store) }
                return@Thread
            }
            val market = Xodus.market()
            val snapshot = runCatching { XboxLibraryCache.read(app, account, market) }.getOrNull()
            if (snapshot != null) {
                // Cached games are merged into the shown library at once. When needsRefresh(force)
                // is false, the sync ends here.
                StoresState.post { StoresState.library[store] = mergeItems(StoresState.library[store], snapshot.games) }
                if (!snapshot.needsRefresh(force)) return@Thread
            }
            StoresState.post { StoresState.status[store] = "Reading your games…" }
            try {
                val reply = Xodus.run(app, listOf("library", "--json"))
                val access = XboxCatalog.access(reply, account, market) { StoresState.logLine("Xbox: $it") }
                // If reading the cloud catalog fails, cloud stays null and the sync goes on.
                val cloud = runCatching { XboxCatalog.cloudCatalog(market) }.getOrNull()
                // Products are read in batches keyed by the access map. Editions are then merged
                // and the result is sorted with TitleComparator.
                val games = mergeEditions(
                    XboxCatalog.productBatches(access.keys.toList(), market) { batch ->
                        batch.mapNotNull { XboxCatalog.product(it, access, cloud) }
                    },
                ).sortedWith(TitleComparator())
                // If the generation changed since the sync began, the cache write and the posting
                // are both skipped.
                if (gen != generation.get()) return@Thread
                runCatching { XboxLibraryCache.write(app, account, market, games) }
                StoresState.logLine("Xbox: ${games.size} games in the library")
                StoresState.post {
                    StoresState.library[store] = mergeItems(StoresState.library[store], games)
                    // A successful sync clears both the status line and any earlier problem.
                    StoresState.status.remove(store)
                    StoresState.problems.remove(store)
                }
                XboxGamertag.ensure(app)
            } catch (e: Throwable) {
                val message = e.message ?: e.javaClass.simpleName
                StoresState.logLine("Xbox: library sync failed: $message")
                // A failure whose message holds "Sign in again" also marks the sign-in as expired.
                if (message.contains("Sign in again")) StoresState.markSignInExpired(store)
                StoresState.post {
                    StoresState.status.remove(store)
                    // The error becomes the store's problem only when the library is empty, so a
                    // shown library stays without an error line.
                    if (StoresState.library[store].isNullOrEmpty()) StoresState.problems[store] = message
                }
            }
        }, "xbox-sync").start()
    }

    /** The store's trending games, marked with the account's access. */
    override fun loadShelves(context: Context, force: Boolean) {
        Thread({
            val access = access()
            // On failure nothing is posted and the earlier shelves stay.
            val featured = runCatching { XboxCatalog.featured(access) }.getOrNull() ?: return@Thread
            StoresState.post { StoresState.shelves[store] = StoreShelves(trending = featured, art = featured.mapNotNull { it.imageUrl }) }
        }, "xbox-shelves").start()
    }

    /** What the synced library says the account may play, by product id. */
    private fun access(): Map<String, String> =
        StoresState.library[store].orEmpty().mapNotNull { item ->
            item.extra["access"]?.takeIf { it.isNotEmpty() }?.let { item.id to it }
        }.toMap()

    override fun search(context: Context, query: String): List<CatalogItem> =
        XboxCatalog.search(query, access())

    override fun install(context: Context, item: CatalogItem, root: File) {
        val app = context.applicationContext
        val folder = StoreInstallRoot.folderFor(app, store, item.id, item.title, root)
        val entry = DownloadEntry(
            store, item.id, item.title, item.tallImageUrl ?: item.imageUrl,
            bytesTotal = StoreSizes.size(item),
            location = StoreInstallRoot.labelFor(app, folder),
        )
        // The lambda handed to the queue is what builds the XboxInstaller; none is created here.
        DownloadQueue.enqueue(app, entry) { XboxInstaller(app, item, folder) }
    }

    override fun uninstall(context: Context, game: InstalledStoreGame) = Unit
}

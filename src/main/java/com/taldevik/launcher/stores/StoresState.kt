package com.taldevik.launcher.stores

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.SavedQueue
import java.io.File

/**
 * What the store pages show, kept as snapshot state so the pages follow it: each store's sign-in,
 * owned games, store front, sync status and problems, the installed store games, the downloads,
 * and the registered backends. Change it on the main thread ([post]).
 */
object StoresState {
    private const val TAG = "Stores"

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var app: Context? = null
    private val backends = LinkedHashMap<Store, StoreBackend>()

    /** Owned games per store. */
    val library = mutableStateMapOf<Store, List<CatalogItem>>()
    /** Store front rows per store. */
    val shelves = mutableStateMapOf<Store, StoreShelves>()
    /** A sync in progress, as a line to show. */
    val status = mutableStateMapOf<Store, String>()
    /** The last thing that went wrong, as a line to show. */
    val problems = mutableStateMapOf<Store, String>()
    /** Search results per store. */
    val found = mutableStateMapOf<Store, List<CatalogItem>>()
    /** The name each signed-in store's account is signed in as. */
    val accounts = mutableStateMapOf<Store, String>()
    /** Stores whose saved sign-in was refused; signing in again is needed. */
    val expired = mutableStateMapOf<Store, Boolean>()
    /** Installed store games. */
    val installed = mutableStateListOf<InstalledStoreGame>()
    /** Games being uninstalled, by key, with their progress 0..1. */
    val uninstalling = mutableStateMapOf<String, Float>()
    /** The download queue's rows, newest state. */
    val downloads = mutableStateListOf<DownloadEntry>()

    /** The same rows as [downloads], readable from any thread. */
    @Volatile var latestDownloads: List<DownloadEntry> = emptyList()
        internal set

    /** True once the saved sign-ins have been read. */
    var accountsLoaded by mutableStateOf(false)
        private set

    /** A Steam game whose install location is being picked. */
    var steamPicking by mutableStateOf<CatalogItem?>(null)
    /** An itch.io game whose upload is being picked. */
    var itchPicking by mutableStateOf<CatalogItem?>(null)
    /** A Game Jolt game whose build is being picked. */
    var gameJoltPicking by mutableStateOf<CatalogItem?>(null)
    /** A game whose install location is being asked. */
    var pendingInstall by mutableStateOf<CatalogItem?>(null)
    /** A store game key the store page should open. */
    var openGameRequest by mutableStateOf<String?>(null)
    /** Open the downloads page. */
    var openDownloads by mutableStateOf(false)

    /** Runs [block] on the main thread (at once when already there). */
    fun post(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    /** Writes a line to the stores log. */
    fun logLine(line: String) {
        Log.i(TAG, line)
    }

    /** Reads the saved sign-ins, the cached libraries and the installed games, and restores the queue. */
    fun init(context: Context) {
        val ctx = context.applicationContext
        if (app != null) return
        app = ctx
        Thread({
            val names = Store.entries.mapNotNull { s -> StoreAccounts.signedInAs(ctx, s)?.let { s to it } }.toMap()
            val cached = names.keys.mapNotNull { s -> StoreLibraryCache.load(ctx, s)?.let { s to it } }.toMap()
            val games = scanInstalled(ctx)
            post {
                accounts.clear(); accounts.putAll(names)
                cached.forEach { (s, items) -> if (library[s] == null) library[s] = items }
                installed.clear(); installed.addAll(games)
                accountsLoaded = true
            }
            SavedQueue.restore(ctx)
        }, "stores-init").start()
    }

    private fun scanInstalled(ctx: Context): List<InstalledStoreGame> =
        StoreInstallRoot.gameFolders(ctx).mapNotNull { folder ->
            StoreGameSidecar.read(folder)?.let { InstalledStoreGame(it, folder) }
        }.distinctBy { it.key }

    /** Makes [backend] the one for its store. */
    fun register(backend: StoreBackend) {
        synchronized(backends) { backends[backend.store] = backend }
    }

    fun backend(store: Store): StoreBackend? = synchronized(backends) { backends[store] }

    fun isSignedIn(store: Store): Boolean = accounts[store] != null

    fun signIn(context: Context, store: Store) {
        val b = backend(store) ?: return logLine("${store.label}: no backend")
        problems.remove(store)
        b.signIn(context)
    }

    /** Signs out of [store] and forgets its games list. Installed games stay. */
    fun signOut(context: Context, store: Store) {
        val ctx = context.applicationContext
        runCatching { backend(store)?.signOut(ctx) }
            .onFailure { logLine("${store.label}: sign-out failed: ${it.javaClass.simpleName}") }
        // A backend may keep part of the record (Xbox keeps its device slot); a record still naming
        // the account goes.
        if (StoreAccounts.signedInAs(ctx, store) != null) StoreAccounts.clear(ctx, store)
        else post { accounts.remove(store); expired.remove(store) }
        StoreLibraryCache.clear(ctx, store)
        post {
            accounts.remove(store); expired.remove(store)
            library.remove(store); found.remove(store)
            status.remove(store); problems.remove(store)
        }
        logLine("${store.label}: signed out")
    }

    /**
     * Re-reads the saved sign-ins (a sign-in screen may have written one) and the installed
     * games; stores that became signed in sync their games.
     */
    fun refresh(context: Context) {
        val ctx = context.applicationContext
        if (app == null) app = ctx
        Thread({
            val names = Store.entries.mapNotNull { s -> StoreAccounts.signedInAs(ctx, s)?.let { s to it } }.toMap()
            val games = scanInstalled(ctx)
            post {
                val fresh = names.keys.filter { it !in accounts }
                accounts.keys.filter { it !in names }.forEach { accounts.remove(it) }
                accounts.putAll(names)
                installed.clear(); installed.addAll(games)
                accountsLoaded = true
                fresh.forEach { s -> expired.remove(s); loadLibrary(ctx, s) }
            }
        }, "stores-refresh").start()
    }

    /** Syncs [store]'s owned games and fills its store front. */
    fun loadLibrary(context: Context, store: Store) {
        val b = backend(store) ?: return
        val ctx = context.applicationContext
        if (library[store] == null) StoreLibraryCache.load(ctx, store)?.let { library[store] = it }
        runCatching { b.syncLibrary(ctx, false) }.onFailure { logLine("${store.label}: sync failed: ${it.javaClass.simpleName}") }
        runCatching { b.loadShelves(ctx, false) }.onFailure { logLine("${store.label}: shelves failed: ${it.javaClass.simpleName}") }
    }

    /** Fills [store]'s store front without a sign-in, for the sample view. */
    fun preview(context: Context, store: Store) {
        val b = backend(store) ?: return
        runCatching { b.loadShelves(context.applicationContext, false) }
    }

    /** Asks where to install [item]; the install dialog then calls [install]. */
    fun requestInstall(context: Context, item: CatalogItem) {
        when (item.store) {
            Store.STEAM -> steamPicking = item
            else -> pendingInstall = item
        }
    }

    /** Installs [item] under [root] (the default root when null) through its store's backend. */
    fun install(context: Context, item: CatalogItem, root: File?) {
        val ctx = context.applicationContext
        val b = backend(item.store) ?: return logLine("${item.store.label}: no backend to install \"${item.title}\"")
        val target = root ?: StoreInstallRoot.targets(ctx).first().root
        SavedQueue.remember(ctx, item, target)
        post { pendingInstall = null; problems.remove(item.store) }
        b.install(ctx, item, target)
    }

    /**
     * Uninstalls [game]: stops its download, lets the store do its part, deletes the folder and
     * drops it from the list. [onDone] runs on the main thread afterwards.
     */
    fun uninstall(context: Context, game: InstalledStoreGame, onDone: () -> Unit = {}) {
        val ctx = context.applicationContext
        val key = game.key
        if (key in uninstalling) return
        uninstalling[key] = 0f
        Thread({
            var ok = false
            try {
                DownloadQueue.stopForRemoval(ctx, key)
                runCatching { backend(game.sidecar.store)?.uninstall(ctx, game) }
                    .onFailure { logLine("${game.sidecar.store.label}: uninstall step failed: ${it.javaClass.simpleName}") }
                post { if (key in uninstalling) uninstalling[key] = 0.5f }
                ok = StoreInstalls.deleteTree(game.folder)
                logLine(if (ok) "${game.sidecar.store.label}: uninstalled ${game.sidecar.title}"
                    else "${game.sidecar.store.label}: some files of ${game.sidecar.title} could not be deleted")
            } finally {
                DownloadQueue.releaseRemoval(key)
                post {
                    installed.removeAll { it.key == key }
                    StoreSizes.onDisk.remove(key)
                    uninstalling.remove(key)
                    onDone()
                }
                notifyLibraryChanged(ctx)
            }
        }, "store-uninstall").start()
    }

    /** The download row for [key], or null. */
    fun download(key: String): DownloadEntry? = downloads.firstOrNull { it.key == key }

    /** The installed game of [store] with id [id], or null. */
    fun installedGame(store: Store, id: String): InstalledStoreGame? =
        installed.firstOrNull { it.sidecar.store == store && it.sidecar.id == id }

    /** True when [item] has a folder whose install did not finish. */
    fun isUnfinished(item: CatalogItem): Boolean =
        installed.any { it.key == item.key && !it.sidecar.isInstalled } && download(item.key) == null

    /** Marks [store]'s saved sign-in as refused. */
    fun markSignInExpired(store: Store) {
        post { expired[store] = true }
        logLine("${store.label}: the saved sign-in was not accepted")
    }

    /** The line shown when a store needs a sign-in again. */
    fun notSignedInLine(store: Store): String = "${store.label}: sign in again to see your games"

    /**
     * The set of installed store games changed (installed, removed or cleaned up): re-reads them.
     */
    fun notifyLibraryChanged(context: Context) {
        val ctx = context.applicationContext
        Thread({
            val games = scanInstalled(ctx)
            post { installed.clear(); installed.addAll(games) }
        }, "stores-installed").start()
    }
}

package com.taldevik.launcher.stores.epic

import android.content.Context
import android.content.Intent
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.CloudFile
import com.taldevik.launcher.stores.CloudSaves
import com.taldevik.launcher.stores.CloudTransport
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.LoginFlows
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoreSaveFolders
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.WebCookies
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.mergeItems
import java.io.File

/**
 * The Epic Games [StoreBackend]: sign-in through [EpicLogin] in the WebView, the owned games
 * through [EpicLibrary] and installs through [EpicInstaller], all over the native store engine.
 */
object EpicBackend : StoreBackend {
    override val store = Store.EPIC

    private const val ENGINE_MISSING = "Epic Games: the store engine is not available"

    /** Registers the login flow the first time this object is used. */
    init {
        LoginFlows.epicFlow = { _ -> EpicLogin.create() }
        CloudSaves.places[Store.EPIC] = ::cloudPlace
    }

    /**
     * Where [game]'s saves go: the account's cloud for the game through [EpicSaveSync], in the
     * folder its catalogue's CloudSaveFolder template names (in the game's folder or its Wine
     * prefix's profile); null for a game without one.
     */
    private fun cloudPlace(context: Context, game: InstalledStoreGame): CloudSaves.Place? {
        val token = EpicCredentialStore.getValidAccessToken(context) ?: error("Sign in to Epic Games again.")
        val accountId = EpicCredentialStore.load(context)?.accountId.orEmpty()
        val appName = game.sidecar.id
        val template = EpicApiClient.getCustomAttribute(token, game.sidecar.extra["namespace"].orEmpty(),
            game.sidecar.extra["catalogItemId"].orEmpty(), "CloudSaveFolder") ?: return null
        val parsed = EpicSaveTemplate.parse(template, accountId, appName) ?: return null
        val root = when (parsed.root) {
            EpicSaveTemplate.Root.INSTALL_DIR -> game.folder
            EpicSaveTemplate.Root.USER_PROFILE -> StoreSaveFolders.profile(context, game, "")
            EpicSaveTemplate.Root.DOCUMENTS -> StoreSaveFolders.profile(context, game, "Documents")
            EpicSaveTemplate.Root.SAVED_GAMES -> StoreSaveFolders.profile(context, game, "Saved Games")
            EpicSaveTemplate.Root.LOCAL_APPDATA -> StoreSaveFolders.profile(context, game, "AppData/Local")
            EpicSaveTemplate.Root.ROAMING_APPDATA -> StoreSaveFolders.profile(context, game, "AppData/Roaming")
        } ?: return null
        val transport = object : CloudTransport {
            override fun list() = EpicSaveSync.list(token, accountId, appName)
            override fun get(file: CloudFile) = EpicSaveSync.read(file)
            override fun put(files: Map<String, ByteArray>, modifiedMs: Map<String, Long>) =
                EpicSaveSync.write(token, accountId, appName, files)
        }
        return CloudSaves.Place(transport, File(root, parsed.rest.trim('/')))
    }

    /** True when the engine isn't loaded; logs it and shows it as the store's problem. */
    private fun engineMissing(): Boolean {
        if (EpicNative.ready()) return false
        StoresState.logLine(ENGINE_MISSING)
        StoresState.post { StoresState.problems[store] = ENGINE_MISSING }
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
        runCatching { EpicLibrary.forget(app) }
        // The web sign-in goes too, so the next sign-in asks for the account again.
        runCatching {
            WebCookies.expire(listOf("https://www.epicgames.com", "https://store.epicgames.com"), ".epicgames.com", listOf("/")) { }
        }
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        // The cached list shows at once; the fresh one replaces it.
        val cached = EpicLibrary.cached(app)
        if (cached.isNotEmpty()) {
            val items = cached.map { EpicLibrary.toCatalogItem(app, it) }
            StoresState.post { StoresState.library[store] = mergeItems(StoresState.library[store], items) }
        }
        Thread({
            val result = EpicLibrary.sync(app, force) { line -> StoresState.post { StoresState.status[store] = line } }
            when (result) {
                is EpicLibrary.SyncResult.Ok -> {
                    val items = result.games.map { EpicLibrary.toCatalogItem(app, it) }
                    StoresState.logLine("Epic Games: ${items.size} owned games")
                    StoresState.post {
                        StoresState.library[store] = mergeItems(StoresState.library[store], items)
                        StoresState.status.remove(store)
                        StoresState.problems.remove(store)
                    }
                }
                is EpicLibrary.SyncResult.NotLoggedIn -> {
                    if (EpicCredentialStore.isLoggedIn(app)) StoresState.markSignInExpired(store)
                    StoresState.post {
                        StoresState.status.remove(store)
                        StoresState.problems[store] = StoresState.notSignedInLine(store)
                    }
                }
                is EpicLibrary.SyncResult.Failed -> {
                    StoresState.logLine("Epic Games: library sync failed: ${result.message}")
                    StoresState.post {
                        StoresState.status.remove(store)
                        StoresState.problems[store] = result.message
                    }
                }
                // Another sync is running, or the last one is recent enough.
                EpicLibrary.SyncResult.Busy, EpicLibrary.SyncResult.Throttled ->
                    StoresState.post { StoresState.status.remove(store) }
            }
        }, "epic-sync").start()
    }

    /** Epic has no store front here; the page shows the owned games. */
    override fun loadShelves(context: Context, force: Boolean) = Unit

    override fun install(context: Context, item: CatalogItem, root: File) {
        if (engineMissing()) return
        val app = context.applicationContext
        val folder = StoreInstallRoot.folderFor(app, store, item.id, item.title, root)
        val entry = DownloadEntry(
            store, item.id, item.title, item.tallImageUrl ?: item.imageUrl,
            bytesTotal = StoreSizes.size(item),
            location = StoreInstallRoot.labelFor(app, folder),
        )
        DownloadQueue.enqueue(app, entry) { EpicInstaller(app, item, folder) }
    }

    /** Nothing beyond deleting the files. */
    override fun uninstall(context: Context, game: InstalledStoreGame) = Unit
}

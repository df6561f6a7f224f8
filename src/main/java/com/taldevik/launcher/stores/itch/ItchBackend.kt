package com.taldevik.launcher.stores.itch

import android.content.Context
import android.content.Intent
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.LoginFlows
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLibraryCache
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.WebCookies
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.mergeItems
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * The itch.io [StoreBackend]: sign-in through [ItchLogin] (an API key), the owned games from the
 * account's download keys, search through the API, installs through [ItchInstaller].
 */
object ItchBackend : StoreBackend {
    override val store = Store.ITCH

    /** At most this many pages of download keys are read in one sync. */
    private const val MAX_PAGES = 50

    /** Bumped on sign-out; a sync started before it is dropped. */
    private val generation = AtomicInteger()

    init {
        LoginFlows.itchFlow = { ua -> ItchLogin(ua) }
    }

    override fun signIn(context: Context) {
        context.startActivity(
            Intent(context, StoreLoginActivity::class.java)
                .putExtra("store", store.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun signOut(context: Context) {
        generation.incrementAndGet()
        StoresState.post { ItchUpdates.available.clear() }
        runCatching { WebCookies.expire(listOf("https://itch.io"), "itch.io", listOf("/")) { } }
    }

    /** A catalog item for an itch.io game record; [downloadKey] when the account owns it. */
    internal fun item(game: JSONObject, downloadKey: String?): CatalogItem {
        val minPrice = game.optInt("min_price", 0)
        return CatalogItem(
            store = store,
            id = game.optString("id"),
            title = game.optString("title"),
            imageUrl = game.optString("cover_url").ifBlank { null },
            tags = game.optString("classification"),
            isFree = minPrice == 0,
            storeUrl = game.optString("url"),
            developer = game.optJSONObject("user")?.optString("display_name")?.ifBlank { null }
                ?: game.optJSONObject("user")?.optString("username").orEmpty(),
            description = game.optString("short_text"),
            owned = downloadKey != null,
            extra = buildMap {
                put("gameId", game.optString("id"))
                if (downloadKey != null) put("downloadKeyId", downloadKey)
            },
        )
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        val gen = generation.get()
        StoreLibraryCache.load(app, store)?.let { cached ->
            StoresState.post { if (StoresState.library[store] == null) StoresState.library[store] = cached }
        }
        Thread({
            val key = ItchAuth.key(app)
            if (key.isBlank()) {
                StoresState.post { StoresState.problems[store] = StoresState.notSignedInLine(store) }
                return@Thread
            }
            StoresState.post { StoresState.status[store] = "Reading your games…" }
            val items = ArrayList<CatalogItem>()
            var failed = false
            for (page in 1..MAX_PAGES) {
                val keys = ItchApi.ownedKeys(key, page)
                if (keys == null) { failed = true; break }
                if (keys.length() == 0) break
                for (i in 0 until keys.length()) {
                    val k = keys.optJSONObject(i) ?: continue
                    val game = k.optJSONObject("game") ?: continue
                    items += item(game, k.optString("id"))
                }
            }
            if (gen != generation.get()) return@Thread
            if (failed && items.isEmpty()) {
                if (ItchApi.profile(key) == null) StoresState.markSignInExpired(store)
                StoresState.logLine("itch.io: library sync failed")
                StoresState.post {
                    StoresState.status.remove(store)
                    StoresState.problems[store] = "itch.io: your games could not be read"
                }
                return@Thread
            }
            val owned = items.distinctBy { it.id }
            StoresState.logLine("itch.io: ${owned.size} owned games")
            StoreLibraryCache.save(app, store, owned) { gen == generation.get() }
            StoresState.post {
                if (gen != generation.get()) return@post
                StoresState.library[store] = mergeItems(StoresState.library[store], owned)
                StoresState.status.remove(store)
                StoresState.problems.remove(store)
            }
            ItchUpdates.check(app)
        }, "itch-sync").start()
    }

    /** itch.io has no store front here; its browse view reads the API itself. */
    override fun loadShelves(context: Context, force: Boolean) = Unit

    override fun search(context: Context, query: String): List<CatalogItem> {
        val key = ItchAuth.key(context.applicationContext)
        if (key.isBlank() || query.isBlank()) return super.search(context, query)
        val owned = StoresState.library[store].orEmpty().associateBy { it.id }
        val games = ItchApi.search(key, query) ?: return super.search(context, query)
        return (0 until games.length()).mapNotNull { games.optJSONObject(it) }
            .map { g -> owned[g.optString("id")] ?: item(g, null) }
    }

    override fun install(context: Context, item: CatalogItem, root: File) {
        val app = context.applicationContext
        val folder = StoreInstallRoot.folderFor(app, store, item.id, item.title, root)
        val entry = DownloadEntry(
            store, item.id, item.title, item.imageUrl,
            bytesTotal = StoreSizes.size(item),
            location = StoreInstallRoot.labelFor(app, folder),
        )
        DownloadQueue.enqueue(app, entry) { ItchInstaller(app, item, folder) }
    }

    override fun uninstall(context: Context, game: InstalledStoreGame) {
        ItchUpdates.applied(context, game.key)
    }
}

package com.taldevik.launcher.stores.gog

import android.content.Context
import android.content.Intent
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.CloudSaves
import com.taldevik.launcher.stores.GogCloud
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.LoginFlows
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLibraryCache
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoreSaveFolders
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.WebCookies
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.mergeItems
import java.io.File
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * The GOG [StoreBackend]: sign-in through [GogLogin], the owned games from GOG's account data and
 * product API, installs from the offline installers through [GogInstaller].
 */
object GogBackend : StoreBackend {
    override val store = Store.GOG

    /** Products asked for in one request. */
    private const val BATCH = 50

    private val generation = AtomicInteger()

    init {
        LoginFlows.gogFlow = { ua -> GogLogin(ua) }
        CloudSaves.places[Store.GOG] = ::cloudPlace
    }

    /** The Windows folders GOG's save locations start with (`<?DOCUMENTS?>`…), in the user's profile. */
    private val PROFILE_FOLDERS = mapOf(
        "DOCUMENTS" to "Documents", "SAVED_GAMES" to "Saved Games", "APPLICATION_DATA_LOCAL" to "AppData/Local",
        "APPLICATION_DATA_LOCAL_LOW" to "AppData/LocalLow", "APPLICATION_DATA_ROAMING" to "AppData/Roaming",
    )

    /**
     * Where [game]'s saves go: the cloud of the game's client (its info file's clientId), for the
     * first save location GOG's remote config names: in the game's folder (`<?INSTALL?>`) or in the
     * profile of its Wine prefix; null for a game without one.
     */
    private fun cloudPlace(context: Context, game: InstalledStoreGame): CloudSaves.Place? {
        val info = File(game.folder, "goggame-${game.sidecar.id}.info").takeIf { it.isFile } ?: return null
        val clientId = JSONObject(info.readText()).optString("clientId").ifEmpty { return null }
        val token = GogAuth.token(context) ?: error("Sign in to GOG again.")
        val userId = StoreAccounts.read(context, store)?.optString("user_id").orEmpty()
        val config = GogApi.get("https://remote-config.gog.com/components/galaxy_client/clients/$clientId?component_version=2.0.45")
        val location = config?.optJSONObject("content")?.optJSONObject("Windows")?.optJSONObject("cloudStorage")
            ?.optJSONArray("locations")?.optJSONObject(0) ?: return null
        val path = location.optString("location")
        val root = when (val tag = path.substringAfter("<?", "").substringBefore("?>")) {
            "INSTALL" -> game.folder
            else -> StoreSaveFolders.profile(context, game, PROFILE_FOLDERS[tag] ?: return null) ?: return null
        }
        val folder = File(root, path.substringAfter("?>").trim('/', '\\').replace('\\', '/'))
        return CloudSaves.Place(GogCloud(userId, clientId, token, location.optString("name").ifEmpty { null }, tempDir = context.cacheDir), folder)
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
        runCatching {
            WebCookies.expire(listOf("https://auth.gog.com", "https://login.gog.com", "https://www.gog.com"), ".gog.com", listOf("/")) { }
        }
    }

    /** An https address from GOG's protocol-relative image paths. */
    private fun https(raw: String): String? = when {
        raw.isBlank() -> null
        raw.startsWith("//") -> "https:$raw"
        else -> raw
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        val gen = generation.get()
        StoreLibraryCache.load(app, store)?.let { cached ->
            StoresState.post { if (StoresState.library[store] == null) StoresState.library[store] = cached }
        }
        Thread({
            try {
                val token = GogAuth.token(app)
                if (token == null) {
                    StoresState.post { StoresState.problems[store] = StoresState.notSignedInLine(store) }
                    return@Thread
                }
                StoresState.post { StoresState.status[store] = "Reading your games…" }
                val owned = GogApi.get("${GogApi.EMBED}/user/data/games", token)?.optJSONArray("owned")
                    ?: error("GOG did not list your games")
                val ids = (0 until owned.length()).map { owned.optString(it) }.filter { it.isNotBlank() }
                val items = ids.chunked(BATCH).flatMap { batch ->
                    val reply = GogApi.get("${GogApi.API}/products?ids=${batch.joinToString(",")}", token)
                    val products = reply?.optJSONArray("products")
                    (0 until (products?.length() ?: 0)).mapNotNull { products!!.optJSONObject(it) }
                        .filter { it.optString("game_type", "game") == "game" }
                        .map { p ->
                            val images = p.optJSONObject("images")
                            CatalogItem(
                                store = store, id = p.optString("id"), title = p.optString("title"),
                                imageUrl = https(images?.optString("background").orEmpty()),
                                logoUrl = https(images?.optString("logo2x").orEmpty()),
                                storeUrl = p.optJSONObject("links")?.optString("product_card").orEmpty(),
                                releaseDate = p.optString("release_date").takeIf { it != "null" }.orEmpty(),
                                owned = true,
                            )
                        }
                }
                if (gen != generation.get()) return@Thread
                StoresState.logLine("GOG: ${items.size} owned games")
                StoreLibraryCache.save(app, store, items) { gen == generation.get() }
                StoresState.post {
                    StoresState.library[store] = mergeItems(StoresState.library[store], items)
                    StoresState.status.remove(store)
                    StoresState.problems.remove(store)
                }
            } catch (e: GogApi.Unauthorized) {
                StoresState.markSignInExpired(store)
                StoresState.post { StoresState.status.remove(store); StoresState.problems[store] = StoresState.notSignedInLine(store) }
            } catch (e: Exception) {
                StoresState.logLine("GOG: library sync failed: ${e.message ?: e.javaClass.simpleName}")
                StoresState.post { StoresState.status.remove(store); StoresState.problems[store] = e.message ?: "GOG: sync failed" }
            }
        }, "gog-sync").start()
    }

    /** GOG has no store front here; the page shows the owned games. */
    override fun loadShelves(context: Context, force: Boolean) = Unit

    override fun install(context: Context, item: CatalogItem, root: File) {
        val app = context.applicationContext
        val folder = StoreInstallRoot.folderFor(app, store, item.id, item.title, root)
        val entry = DownloadEntry(
            store, item.id, item.title, item.tallImageUrl ?: item.imageUrl,
            bytesTotal = StoreSizes.size(item),
            location = StoreInstallRoot.labelFor(app, folder),
        )
        DownloadQueue.enqueue(app, entry) { GogInstaller(app, item, folder) }
    }

    override fun uninstall(context: Context, game: InstalledStoreGame) = Unit
}

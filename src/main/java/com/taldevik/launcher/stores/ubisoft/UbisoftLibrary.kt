package com.taldevik.launcher.stores.ubisoft

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreFront
import com.taldevik.launcher.stores.StoreLibraryCache
import com.taldevik.launcher.stores.StoresState
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ubisoft Connect library: the GraphQL catalog merged with the native ownership snapshot,
 * cached per store, with results from an earlier account dropped.
 */
object UbisoftLibrary {
    /** Account generation: a different account finishing late must not write stale data. */
    private val generation = AtomicInteger()
    /**
     * Generation of the sync in progress, or null when none is running.
     */
    private val running = AtomicReference<Int?>(null)

    private const val GRAPHQL = "https://public-ubiservices.ubi.com/v1/profiles/me/uplay/graphql"
    private const val ASSETS = "https://static3.cdn.ubi.com/orbit/uplay_launcher_3_0/assets/"
    private const val PAGE = 50
    private const val QUERY =
        "query OwnedGames(\$limit: Int, \$offset: Int) { viewer { games(limit: \$limit, " +
            "offset: \$offset) { totalCount nodes { id spaceId name coverUrl backgroundUrl " +
            "bannerUrl releaseDate } } } }"

    /** Drops the Ubisoft shelves and advances the generation, so an earlier account's
     * in-flight sync can no longer write back. */
    fun reset() {
        // The generation is advanced before the removal is posted. Blocks already queued by an
        // older sync see the new value when they run.
        generation.incrementAndGet()
        StoresState.post {
            StoresState.shelves.remove(Store.UBISOFT)
        }
    }

    fun account(): Int = generation.get()

    /** Posts to the UI thread; the block runs only if the account generation is still current. */
    private fun post(gen: Int, block: () -> Unit) =
        StoresState.post { if (generation.get() == gen) block() }

    internal fun parsePage(body: String): Pair<List<CatalogItem>, Int> {
        val root = JSONObject(body)
        // Any GraphQL error fails the whole sync, even if data came with it.
        root.optJSONArray("errors")?.optJSONObject(0)?.let { throw IllegalStateException(it.optString("message")) }
        val games = root.optJSONObject("data")?.optJSONObject("viewer")?.optJSONObject("games")
            ?: return emptyList<CatalogItem>() to 0
        val nodes = games.optJSONArray("nodes") ?: JSONArray()
        // A JSON null reads back from optString as the text "null", so it is treated like an empty
        // value.
        fun opt(o: JSONObject, key: String) = o.optString(key).let { if (it.isEmpty() || it == "null") null else it }
        val items = (0 until nodes.length()).mapNotNull { nodes.optJSONObject(it) }.mapNotNull { node ->
            val spaceId = node.optString("spaceId").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            CatalogItem(
                store = Store.UBISOFT,
                id = spaceId,
                title = node.optString("name").trim(),
                imageUrl = opt(node, "backgroundUrl") ?: opt(node, "bannerUrl"),
                tallImageUrl = opt(node, "coverUrl"),
                releaseDate = opt(node, "releaseDate")?.take(10) ?: "",
                owned = true,
                extra = mapOf("spaceId" to spaceId, "gameId" to node.optString("id")),
            )
        }
        // Without totalCount the total falls back to this page's size, which is at most 50. The
        // offset is then already 50, so only one page is read.
        return items to games.optInt("totalCount", items.size)
    }

    /** The third-party platform a configuration names, or null for a Ubisoft build;
     *  third-party builds never enter the library. */
    internal fun thirdParty(configuration: String): String? =
        THIRD_PARTY.find(configuration)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

    /** Base, first-party games keyed by space id; a record carrying a manifest wins a tie
     *  over one without. */
    internal fun ownedBySpace(owned: JSONObject?): Map<String, JSONObject> {
        val arr = owned?.optJSONArray("games") ?: return emptyMap()
        val games = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            // productType 0 only, and nothing marked as not owned.
            .filter { it.optInt("productType") == 0 && it.optBoolean("owned", true) }
            .filter { thirdParty(it.optString("configuration")) == null }
            .sortedByDescending { it.optString("manifest").isNotEmpty() }
        val out = LinkedHashMap<String, JSONObject>()
        for (key in listOf("spaceId")) {
            for (game in games) {
                val id = game.optString(key).takeIf { it.isNotEmpty() } ?: continue
                out.putIfAbsent(id, game)
            }
        }
        return out
    }

    private fun download(o: JSONObject): List<Pair<String, String>> {
        val manifest = o.optString("manifest").takeIf { it.isNotEmpty() }
        val appId = o.optString("appId").takeIf { it.isNotEmpty() }
        val exe = executable(o.optString("configuration"))
        return listOfNotNull(
            "productId" to o.optLong("productId").toString(),
            manifest?.let { "manifest" to it },
            appId?.let { "appId" to it },
            exe?.let { "exe" to it },
        )
    }

    /** Merges the catalog with the ownership snapshot. Listed games take their record's
     *  download keys and art. When the ownership call ran cleanly, listed games without a
     *  product id drop out; a failed or absent call keeps its rows. Owned records the
     *  catalog did not list are added, unless their product is already listed. */
    internal fun assemble(listed: List<CatalogItem>, owned: JSONObject?): List<CatalogItem> {
        // Only a clean call may drop listed rows.
        val complete = owned?.optJSONArray("games") != null && owned.optString("error").isEmpty()
        val ownedById = ownedBySpace(owned)
        val updated = listed.map { game ->
            ownedById[game.id]?.let { o -> withArt(game.copy(extra = game.extra + download(o)), o) } ?: game
        }
        // After a clean ownership call, only listed games that matched no owned record lack a
        // productId.
        val listedIds = if (complete) updated.filter { it.extra["productId"] != null } else updated
        // Two rows can carry one product id; the first keeps it.
        val deduped = listedIds.filter { game ->
            val id = game.extra["productId"] ?: return@filter true
            // Identity comparison keeps the first row for each product id, so later duplicates are
            // dropped even if they are equal by value.
            listedIds.first { it.extra["productId"] == id } === game
        }
        // A row without a product id gives way to a same-titled row that has one.
        val kept = deduped.filterNot { it.extra["productId"] == null &&
            deduped.any { b -> b !== it && b.title == it.title && b.extra["productId"] != null } }
        val listedProducts = listedIds.mapNotNull { it.extra["productId"] }.toSet()
        // Owned records under a space id the catalog did not list.
        val listedSpaces = listed.map { it.id }.toSet()
        val unlisted = ownedById
            .filterKeys { it !in listedSpaces }
            .filterValues { it.optLong("productId").toString() !in listedProducts }
            .mapNotNull { (spaceId, o) ->
                val title = title(o.optString("configuration")) ?: return@mapNotNull null
                withArt(CatalogItem(Store.UBISOFT, spaceId, title, null, owned = true, extra = mapOf("spaceId" to spaceId) + download(o)), o)
            }
        // Lowercasing makes the order case-insensitive.
        return (kept + unlisted).sortedBy { it.title.lowercase() }
    }

    /** Resolves a key in the configuration's localizations block. */
    private fun localized(configuration: String, key: String): String? {
        // The key is spliced into a pattern, so only word characters are accepted.
        if (!key.matches(Regex("\\w+"))) return null
        val start = configuration.indexOf("localizations:").takeIf { it >= 0 } ?: return null
        // The search begins at the localizations block, so the first matching indented key after
        // it wins.
        return Regex("^\\s+$key:\\s*['\"]?(.+?)['\"]?\\s*$", RegexOption.MULTILINE)
            .find(configuration, start)?.groupValues?.get(1)?.trim()
    }

    internal fun title(configuration: String): String? {
        val name = NAME.find(configuration)?.groupValues?.get(1)?.trim()
        if (name.isNullOrEmpty()) return null
        // A name like l12 is a localization key. If it cannot be resolved, the raw key is kept as
        // the title.
        return if (name.matches(Regex("l\\d+"))) localized(configuration, name) ?: name else name
    }

    private val NAME = Regex("^\\s{1,4}name:\\s*['\"]?(.+?)['\"]?\\s*$", RegexOption.MULTILINE)
    /**
     * The platform name must sit on the line directly after third_party_platform.
     */
    private val THIRD_PARTY =
        Regex("^\\s*third_party_platform:\\s*\\r?\\n\\s+name:\\s*['\"]?([^'\"\\r\\n]+?)['\"]?\\s*\$", RegexOption.MULTILINE)

    /** The asset URL for an image key of the configuration. */
    internal fun image(configuration: String, key: String): String? {
        // Only keys indented by one or two spaces match, which skips deeper nested entries of the
        // same name.
        val raw = Regex("^ {1,2}$key:[ \\t]*['\"]?([^'\"\\r\\n]+?)['\"]?[ \\t]*$", RegexOption.MULTILINE)
            .find(configuration)?.groupValues?.get(1)?.trim() ?: return null
        // A value that is not an asset name is looked up in the localizations block,
        // the way the title is.
        val asset = if (ASSET.matches(raw)) raw else localized(configuration, raw)?.takeIf { ASSET.matches(it) }
            ?: return null
        return ASSETS + asset
    }

    /**
     * matches() requires the whole value to be a plain file name ending in jpg, jpeg or png.
     */
    private val ASSET = Regex("[\\w.-]+\\.(?:jpe?g|png)", RegexOption.IGNORE_CASE)

    /** Fills missing art from the ownership record's configuration. */
    private fun withArt(g: CatalogItem, owned: JSONObject): CatalogItem {
        if (g.imageUrl != null && g.tallImageUrl != null) return g
        val cfg = owned.optString("configuration")
        // thumb_image serves as the cover, and as the wide image when there is no background.
        val thumb = image(cfg, "thumb_image")
        return g.copy(
            imageUrl = g.imageUrl ?: image(cfg, "background_image") ?: thumb,
            tallImageUrl = g.tallImageUrl ?: thumb,
        )
    }

    private val RELATIVE = Regex("relative:\\s*['\"]?([^'\"\\r\\n]+?)['\"]?\\s*$", RegexOption.MULTILINE)

    internal fun executable(configuration: String): String? {
        // Only the first relative path after start_game is read, and it counts only if it names an
        // .exe.
        val start = configuration.indexOf("start_game").takeIf { it >= 0 } ?: return null
        val rel = RELATIVE.find(configuration, start)?.groupValues?.get(1)?.trim() ?: return null
        return rel.takeIf { it.endsWith(".exe", ignoreCase = true) }
    }

    /** Shows the cached library first, then pages the catalog, asks for the ownership
     *  snapshot and publishes the merged library. A sync already running for the current
     *  account is not started again. */
    fun sync(app: Context, @Suppress("UNUSED_PARAMETER") force: Boolean) {
        val gen = generation.get()
        // getAndSet records this generation as running even when it returns early. A sync left
        // over from an earlier account is overwritten, so the new account can start at once. The
        // early return sits before the try, so it never clears the other sync's marker.
        if (running.getAndSet(gen) == gen) return
        try {
            val session = UbisoftAuth.current(app) ?: run {
                post(gen) {
                    StoresState.status.remove(Store.UBISOFT)
                    StoresState.problems[Store.UBISOFT] = app.getString(R.string.stores_sync_sign_in)
                }
                return
            }
            // The cache is read off the UI thread. It is shown only if no library is in memory
            // yet.
            val cached = StoreLibraryCache.load(app, Store.UBISOFT)
            post(gen) {
                if (StoresState.library[Store.UBISOFT] == null) {
                    if (cached != null) {
                        StoresState.library[Store.UBISOFT] = cached
                        StoresState.shelves[Store.UBISOFT]?.let {
                            StoresState.shelves[Store.UBISOFT] = StoreFront.markOwned(it, cached, UbisoftStore::sameGame)
                        }
                    } else {
                        StoresState.status[Store.UBISOFT] = app.getString(R.string.stores_sync_game_list)
                    }
                }
            }
            val items = ArrayList<CatalogItem>()
            var offset = 0
            do {
                val body = JSONObject()
                    .put("operationName", "OwnedGames").put("query", QUERY)
                    .put("variables", JSONObject().put("limit", PAGE).put("offset", offset)).toString()
                val resp = UbisoftAuth.request(GRAPHQL, "POST", "Ubi_v1 t=${session.ticket}", session.sessionId, body)
                // A 401 marks the sign-in as expired, then still fails the sync through the check
                // below.
                if (resp.status == 401) StoresState.markSignInExpired(Store.UBISOFT)
                if (!resp.ok) throw IllegalStateException("library ${resp.status}")
                val (page, total) = parsePage(resp.body)
                items += page
                offset += PAGE
            } while (page.isNotEmpty() && offset < total)
            // Ownership errors are only logged; the catalog rows are kept either way.
            val owned = JSONObject().put("ticket", session.ticket).put("sessionId", session.sessionId)
                .let { UbisoftNative.call("owned", it) }
            owned?.optString("error")?.takeIf { it.isNotEmpty() }?.let { StoresState.logLine("Ubisoft: ownership: $it") }
            owned?.takeIf { it.optInt("manifestsAsked") > 0 }?.let {
                StoresState.logLine(
                    "Ubisoft: latest manifests: ${it.optInt("manifestsFound")} of ${it.optInt("manifestsAsked")} ${it.optString("manifestError")}".trim(),
                )
            }
            // Pages can repeat a space id; the first occurrence is kept.
            val deduped = items.distinctBy { it.id }
            val games = assemble(deduped, owned)
            // Owned records without a manifest are logged with their product ids.
            ownedBySpace(owned).values.filter { it.optString("manifest").isEmpty() }.takeIf { it.isNotEmpty() }?.let { gone ->
                StoresState.logLine("Ubisoft: owned without a manifest: ${gone.joinToString(", ") { (title(it.optString("configuration")) ?: "?") + "=" + it.optLong("productId") }}")
            }
            StoresState.logLine("Ubisoft: ${ownedBySpace(owned).size} owned products; ${games.filter { it.extra.containsKey("productId") }.joinToString(", ") { it.title + "=" + it.extra["productId"] }}")
            // Catalog games the merge left out are logged.
            deduped.filter { item -> games.none { it.id == item.id } }.takeIf { it.isNotEmpty() }?.let {
                StoresState.logLine("Ubisoft: left out ${it.size} games Connect does not deliver to this account: ${it.joinToString(", ") { g -> g.title }}")
            }
            post(gen) {
                StoresState.status.remove(Store.UBISOFT)
                StoresState.problems.remove(Store.UBISOFT)
                StoresState.library[Store.UBISOFT] = games
                StoresState.shelves[Store.UBISOFT]?.let {
                    StoresState.shelves[Store.UBISOFT] = StoreFront.markOwned(it, games, UbisoftStore::sameGame)
                }
            }
            // The predicate stops the write if the account changes during the save.
            StoreLibraryCache.save(app, Store.UBISOFT, games) { generation.get() == gen }
            StoresState.logLine("Ubisoft: ${games.size} owned games")
        } catch (e: Exception) {
            StoresState.logLine("Ubisoft: library sync failed: ${e.javaClass.simpleName} ${(e.message ?: "").take(200)}")
            post(gen) {
                StoresState.status.remove(Store.UBISOFT)
                StoresState.problems[Store.UBISOFT] = app.getString(R.string.stores_sync_failed)
            }
        } finally {
            // The marker is cleared only if it still holds this generation (compared by value). An
            // older sync finishing late cannot unmark a newer one that is still running.
            running.updateAndGet { if (it == gen) null else it }
        }
    }
}

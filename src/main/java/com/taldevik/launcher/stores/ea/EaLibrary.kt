/*
 * Keeps a preferences cache of owned EA games and refreshes it through sync, which reruns syncOnce
 * with force set for as long as gate.leave() returns true. syncOnce takes a snapshot of the
 * generation and the cache, then publishes the cache. Unless the throttle applies, it signs in,
 * lists owned products, and drops products whose entitlements have no active ORIGIN_DOWNLOAD
 * grant. It then fetches offers, filters them with pick, loads artwork, writes the cache, looks up
 * posters and publishes to StoresState. reset bumps the generation under cacheLock, and every
 * later step compares against it, so a sync begun before reset writes and publishes nothing.
 */
package com.taldevik.launcher.stores.ea

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreFront
import com.taldevik.launcher.stores.StoreNet
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.mergeItems
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * The owned EA games, cached so they appear on the store row immediately while a sync refreshes them.
 *
 * The order follows the dependency graph: sign in, list owned products, map them to content
 * ids, fetch artwork, cache, then show.
 */
object EaLibrary {
    const val STORE_URL = "https://www.ea.com/ea-app/library"

    /**
     * Holds a JSON array of EaGame.toJson objects, written only by storeCache.
     */
    private const val KEY_CACHE = "library_cache_v3"
    /**
     * Wall-clock milliseconds of the last successful storeCache, read by the throttle in syncOnce.
     */
    private const val KEY_SYNCED_AT = "library_synced_at_v3"

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms. Inside this window, a non-forced sync with a non-empty
     * cache only republishes the cache.
     */
    private const val THROTTLE_MS = 6L * 60L * 60L * 1000L
    /**
     * 7 days = 604,800,000 ms; an art entry older than this is fetched again.
     */
    private const val ART_TTL_MS = 7L * 24L * 60L * 60L * 1000L
    /**
     * Each call to art and posters creates its own pool of this size.
     */
    private const val ART_THREADS = 4

    private val gate = SyncGate()

    /**
     * Bumped on sign out so an in-flight sync stops and does not write its results.
     */
    private val generation = AtomicInteger()
    /**
     * Both the generation bump and the cache write run under this lock, so storeCache's generation
     * check and its commit cannot interleave with reset.
     */
    private val cacheLock = Any()

    private val store = Store.EA

    /**
     * Removes only the library and timestamp keys; the art_, poster_ and size_ entries stay.
     * commit is synchronous, so the cache is gone by the time reset returns.
     */
    fun reset(context: Context) {
        synchronized(cacheLock) {
            generation.incrementAndGet()
            EaPrefs.get(context).edit()
                .remove(KEY_CACHE)
                .remove(KEY_SYNCED_AT)
                .commit()
        }
    }

    /**
     * Reads the generation and the cache atomically with respect to reset, so a sync started after
     * reset sees both the new generation and the empty cache.
     */
    internal fun snapshot(app: Context): Pair<Int, List<EaGame>> = synchronized(cacheLock) {
        generation.get() to cached(app)
    }

    /**
     * The && short-circuits, so nothing is written for a stale generation. The result is false
     * when the generation moved or commit failed, and callers stop on false.
     */
    internal fun storeCache(app: Context, games: List<EaGame>, gen: Int): Boolean = synchronized(cacheLock) {
        gen == generation.get() && EaPrefs.get(app).edit()
            .putString(KEY_CACHE, JSONArray(games.map { it.toJson() }).toString())
            .putLong(KEY_SYNCED_AT, System.currentTimeMillis())
            .commit()
    }

    fun cached(context: Context): List<EaGame> {
        // A missing key or unparsable JSON yields an empty list instead of an error, and array
        // entries that are not objects are skipped.
        val raw = EaPrefs.get(context).getString(KEY_CACHE, null) ?: return emptyList()
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(EaGame::fromJson) }
    }

    /**
     * Parses the whole cache on every call.
     */
    fun game(context: Context, offerId: String): EaGame? =
        cached(context).firstOrNull { it.offerId == offerId }

    fun toCatalogItem(context: Context, g: EaGame): CatalogItem {
        val prefs = EaPrefs.get(context)
        // Without tall art from EA, the SteamGridDB poster found by posters(), if any.
        val tall = g.tall.ifEmpty { prefs.getString("poster_${g.offerId}", null).orEmpty() }
        return CatalogItem(
            store = store,
            id = g.offerId,
            title = g.title.ifBlank { g.slug },
            imageUrl = g.wide.ifEmpty { tall }.ifEmpty { null },
            tallImageUrl = tall.ifEmpty { g.wide }.ifEmpty { null },
            storeUrl = STORE_URL,
            owned = true,
            sizeBytes = prefs.getLong("size_${g.offerId}", 0),
            extra = mapOf(
                "contentId" to g.contentId,
                "slug" to g.slug,
                "version" to g.version,
                "productName" to g.productName,
            ),
            logoUrl = g.logo.ifEmpty { null },
        )
    }

    /**
     * Keep the downloadable full base games and drop trials, DLC and anything EA will not install.
     *
     * Editions share their base game's install, so each base slug keeps one entry, preferring the
     * product that is the base itself.
     */
    internal fun pick(
        owned: List<EaApi.OwnedProduct>,
        offers: Map<String, EaApi.Offer>,
    ): List<Pair<EaApi.OwnedProduct, EaApi.Offer>> {
        val games = owned.filter { r ->
            val offer = offers[r.offerId]
            when {
                // Dropping products with no offer here also guarantees that offers.getValue at the
                // grouping step cannot throw.
                offer == null -> false
                // Only the paid version is kept, never the trial.
                r.trial -> false
                !r.downloadable || !offer.downloadable -> false
                // An empty displayType or gameType passes; only a non-empty value that differs
                // excludes the product.
                offer.displayType.isNotEmpty() && !offer.displayType.equals("FullGame", ignoreCase = true) -> false
                r.gameType.isNotEmpty() && !r.gameType.equals("BASE_GAME", ignoreCase = true) -> false
                else -> true
            }
        }
        // The key falls back from baseSlug to slug to offerId. An edition with baseSlug "x" and a
        // base game with slug "x" and no baseSlug share group "x", and the base game is kept.
        // Results are sorted by lowercased name.
        return games.groupBy { it.baseSlug.ifEmpty { it.slug.ifEmpty { it.offerId } } }
            .values
            .map { group ->
                val entry = group.firstOrNull { it.baseSlug.isEmpty() } ?: group.first()
                entry to offers.getValue(entry.offerId)
            }
            .sortedBy { it.first.name.lowercase() }
    }

    /**
     * Entitlements by product, for the products that have no active `ORIGIN_DOWNLOAD` grant.
     */
    internal fun withoutGameDownload(
        rows: List<org.json.JSONObject>,
    ): Map<String, List<org.json.JSONObject>> =
        rows.groupBy { it.optString("productId") }
            .filterKeys { it.isNotEmpty() }
            // Every row for the product, kept for the log line.
            .filterValues { entitlements ->
                entitlements.none {
                    // A product is excluded only if none of its rows is an active ORIGIN_DOWNLOAD.
                    // Rows with an empty productId are ignored, and an empty input excludes
                    // nothing.
                    it.optString("entitlementType").equals("ORIGIN_DOWNLOAD", ignoreCase = true) &&
                        it.optString("status").equals("ACTIVE", ignoreCase = true)
                }
            }

    /** Artwork per slug, each remembered for a week so a re-sync fetches none of them. */
    private fun art(app: Context, token: String, slugs: Collection<String>, gen: Int): Map<String, EaApi.Images> {
        val prefs = EaPrefs.get(app)
        val now = System.currentTimeMillis()
        // Concurrent because pool workers write into it while the loop adds cache hits.
        val out = ConcurrentHashMap<String, EaApi.Images>()

        val pool = Executors.newFixedThreadPool(ART_THREADS)
        try {
            for (slug in slugs.filter { it.isNotEmpty() }) {
                // Breaking only stops queuing; tasks already queued check the generation
                // themselves.
                if (gen != generation.get()) break
                val cached = prefs.getString("art_$slug", null)
                    ?.let { runCatching { org.json.JSONObject(it) }.getOrNull() }
                // A missing "at" reads as 0, so such an entry is always stale. An entry written
                // eight days ago is refetched.
                val fresh = cached != null &&
                    (now - cached.optLong("at")) < ART_TTL_MS
                if (fresh) {
                    out[slug] = EaApi.Images(
                        tall = cached!!.optString("tall").ifEmpty { null },
                        wide = cached.optString("wide").ifEmpty { null },
                        logo = cached.optString("logo").ifEmpty { null },
                    )
                } else {
                    pool.execute {
                        if (gen != generation.get()) return@execute
                        // A failed fetch leaves the slug out of the result and uncached, so the
                        // next sync retries it.
                        val img = runCatching { EaApi.images(token, slug) }.getOrNull() ?: return@execute
                        out[slug] = img
                        prefs.edit().putString(
                            "art_$slug",
                            org.json.JSONObject()
                                .put("at", now)
                                .put("tall", img.tall ?: "")
                                .put("wide", img.wide ?: "")
                                .put("logo", img.logo ?: "")
                                .toString(),
                        ).apply()
                    }
                }
            }
        } finally {
            pool.shutdown()
            // shutdown lets queued tasks run. The map is returned with whatever has arrived when
            // the tasks finish or the two minutes pass.
            pool.awaitTermination(2, TimeUnit.MINUTES)
        }
        return out
    }

    /** No tall art from EA's API, so fall back to an anonymous SteamGridDB lookup. */
    private fun posters(app: Context, games: List<EaGame>, gen: Int) {
        val prefs = EaPrefs.get(app)
        // One lookup per game: a miss is remembered too, so it is not asked again every sync.
        val missing = games.filter { it.tall.isEmpty() && !prefs.contains("poster_${it.offerId}") }.take(40)
        if (missing.isEmpty()) return
        val pool = Executors.newFixedThreadPool(ART_THREADS)
        try {
            missing.forEach { g ->
                pool.execute {
                    if (gen != generation.get()) return@execute
                    // A thrown lookup stores nothing, so that game is tried again on the next
                    // sync.
                    val url = runCatching { StoreNet.sgdbPoster(g.title) }.getOrElse { return@execute }
                    prefs.edit().putString("poster_${g.offerId}", url).apply()
                }
            }
        } finally {
            pool.shutdown()
            pool.awaitTermination(5, TimeUnit.MINUTES)
        }
    }

    private fun publish(app: Context, games: List<EaGame>, gen: Int = generation.get()) {
        // Checked both here and inside the posted block, because a reset can land between building
        // the items and the block running.
        if (gen != generation.get()) return
        val items = games.map { toCatalogItem(app, it) }
        StoresState.post {
            if (gen != generation.get()) return@post
            // mergeItems combines the new items with existing library entries. Matching shelf
            // entries are marked owned via EaStore::sameGame only when a shelf exists.
            StoresState.library[store] = mergeItems(StoresState.library[store], items)
            StoresState.shelves[store]?.let { shelf ->
                StoresState.shelves[store] = StoreFront.markOwned(shelf, items, EaStore::sameGame)
            }
        }
    }

    /** On a 401, refresh the token once and retry with the fresh one. */
    private fun <T> withToken(app: Context, token: String, call: (String) -> T): T = try {
        call(token)
    } catch (e: EaApiException) {
        // Only a 401 is retried, and only once. A null refresh rethrows the original exception,
        // and a second failure propagates.
        if (e.status != 401) throw e
        val fresh = EaAuth.refreshNow(app, token) ?: throw e
        call(fresh)
    }

    fun sync(context: Context, force: Boolean) {
        if (!gate.enter()) return
        var force = force
        while (true) {
            // runCatching swallows whatever syncOnce throws, so gate.leave is always reached.
            runCatching { syncOnce(context.applicationContext, force) }
            if (!gate.leave()) return
            force = true
        }
    }

    private fun syncOnce(app: Context, force: Boolean) {
        val (gen, cached) = snapshot(app)
        val prefs = EaPrefs.get(app)
        // When a cached library is already shown and the sync is not forced, progress lines are
        // suppressed.
        val quiet = cached.isNotEmpty() && !force
        try {
            if (cached.isNotEmpty()) publish(app, cached, gen)
            if (!force && cached.isNotEmpty()) {
                // A missing or future timestamp never falls under the throttle.
                val age = System.currentTimeMillis() - prefs.getLong(KEY_SYNCED_AT, 0)
                // A missing timestamp gives an age of roughly the current time, and a future one
                // gives a negative age; neither is in range. A sync two hours ago gives 7,200,000
                // ms, which is throttled.
                if (age in 0 until THROTTLE_MS) {
                    syncProblem(null)
                    return
                }
            }

            syncStatus(quiet, app, R.string.stores_sync_sign_in)
            val token = EaAuth.accessToken(app) ?: run {
                syncProblem(StoresState.notSignedInLine(store)); return
            }

            // Each step needs the one above it.
            syncStatus(quiet, app, R.string.stores_sync_game_list)
            val owned = withToken(app, token) { EaApi.owned(it) }
            // Same single 401 retry as withToken. A repeated 401 escapes to the outer catch, which
            // rethrows it so the sync fails and marks sign-in expired.
            val reserved = try {
                try {
                    EaApi.legacyEntitlements(token)
                } catch (e: EaApiException) {
                    if (e.status != 401) throw e
                    EaApi.legacyEntitlements(EaAuth.refreshNow(app, token) ?: throw e)
                }
            } catch (e: Exception) {
                // Apart from an expired sign-in, an entitlements failure does not block the sync:
                // every owned product is kept.
                if (e is EaApiException && e.status == 401) throw e
                // Other exception types are rethrown to the outer catches; only API and IO
                // failures fall back to an empty list.
                if (e !is EaApiException && e !is IOException) throw e
                StoresState.logLine("ea: entitlements unavailable, keeping every owned product: ${e.message}")
                emptyList()
            }
            val leaving = withoutGameDownload(reserved)
            // What was left out and why, one line per owned product.
            leaving.forEach { (id, rows) ->
                if (owned.none { it.offerId == id }) return@forEach
                val why = rows.joinToString(",") {
                    "${it.optString("entitlementTag")}/${it.optString("status")}/" +
                        "${it.optString("statusReasonCode")}/${it.optString("externalType")}"
                }
                StoresState.logLine("ea: left out $id, no game download: $why")
            }
            // leaving is keyed by productId and matched here against offerId.
            val installable = owned.filter { it.offerId !in leaving }
            val offers = withToken(app, token) { EaApi.offers(it, installable.map { o -> o.offerId }) }
            val picked = pick(installable, offers.associateBy { it.offerId })
            StoresState.logLine("ea: ${installable.size} owned products, ${picked.size} games")
            // What the picker saw on each offer.
            picked.forEach { (owned, offer) ->
                StoresState.logLine(
                    "ea: owned ${owned.offerId} content=${offer.contentId} " +
                        "master=${offer.masterTitleId} mp=${offer.multiplayerId} " +
                        "via=${owned.ownership.joinToString("+")} type=${owned.gameType}",
                )
            }
            // With 5 owned products, 2 left out and none picked, the cache is cleared and
            // published empty, and a problem is shown. With none left out and a cache present, the
            // cache stays and no problem is shown.
            if (picked.isEmpty()) {
                // The cache is only cleared when products were left out, not when nothing came back.
                if (installable.size < owned.size && storeCache(app, emptyList(), gen)) {
                    publish(app, emptyList(), gen)
                }
                syncProblem(
                    if (cached.isEmpty() || installable.size < owned.size)
                        app.getString(R.string.stores_sync_no_games, store.label) else null,
                )
                return
            }

            if (gen != generation.get()) return
            syncStatus(quiet, app, R.string.stores_sync_cover_art)
            // Reads the token again because a 401 retry may have refreshed it, falling back to the
            // token obtained at sign-in.
            val artBySlug = art(app, EaAuth.accessToken(app) ?: token, picked.map { it.first.slug }, gen)

            val games = picked.map { (owned, offer) ->
                val img = artBySlug[owned.slug]
                EaGame(
                    offerId = owned.offerId,
                    contentId = offer.contentId,
                    title = owned.name.ifBlank { offer.displayName },
                    slug = owned.slug,
                    tall = img?.tall.orEmpty(),
                    wide = img?.wide.orEmpty(),
                    logo = img?.logo.orEmpty(),
                    version = offer.gameVersion,
                    executePathOverride = offer.executePathOverride,
                    installCheckOverride = offer.installCheckOverride,
                    executeParameters = offer.executeParameters,
                    multiplayerId = offer.multiplayerId,
                    masterTitleId = offer.masterTitleId,
                    cloudSaves = offer.cloudSaves,
                    locales = offer.locales,
                    productName = owned.productName,
                )
            }

            if (!storeCache(app, games, gen)) return
            // Runs after the cache write. publish then builds items through toCatalogItem, which
            // reads the poster_ entries found here.
            posters(app, games, gen)
            if (gen != generation.get()) return
            publish(app, games, gen)
            syncProblem(null)
        } catch (e: EaApiException) {
            StoresState.logLine("ea: library sync failed: ${e.message}")
            if (e.status == 401) StoresState.markSignInExpired(store)
            syncProblem(e.message.takeIf { cached.isEmpty() })
        } catch (e: Exception) {
            StoresState.logLine("ea: library sync failed: ${e.javaClass.simpleName} ${e.message ?: ""}")
            syncProblem(
                (e.message ?: app.getString(R.string.stores_sync_failed)).takeIf { cached.isEmpty() },
            )
        }
    }

    /**
     * Skipped when a cached library is already shown and the sync was not forced.
     */
    private fun syncStatus(quiet: Boolean, context: Context, resId: Int) {
        if (!quiet) StoresState.post { StoresState.status[store] = context.getString(resId) }
    }

    /**
     * Always clears the status line. A null message also clears any earlier problem.
     */
    private fun syncProblem(message: String?) {
        StoresState.post {
            StoresState.status.remove(store)
            if (message != null) StoresState.problems[store] = message
            else StoresState.problems.remove(store)
        }
    }
}

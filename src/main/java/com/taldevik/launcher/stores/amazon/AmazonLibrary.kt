/*
 * Keeps the Amazon Games library on the store shelf. The list is cached as JSON in AmazonPrefs,
 * refreshed through the store engine's entitlement call, and pushed into StoresState as catalog
 * items. sync() drives the flow: it publishes the cache first, checks engine readiness, the
 * throttle and the credentials, calls for entitlements with one session refresh on failure, and
 * rewrites the cache and stamp. It then fetches missing posters and publishes again. Posters live
 * under "vcover_<productId>" keys that toCatalogItem reads, and the running flag keeps syncs from
 * overlapping.
 */
package com.taldevik.launcher.stores.amazon

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreNet
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.mergeItems
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Amazon Games library on the shelf.
 *
 * The entitlement list comes through [AmazonNative] (`library.entitlements`),
 * is cached in prefs, and posters are backfilled through SteamGridDB by title
 * and cached per product id.
 */
object AmazonLibrary {

    // Library cache + sync stamp for throttling.
    // Poster art is backfilled through SteamGridDB by title and
    // cached per product id.
    const val KEY_CACHE = "library_cache"
    /**
     * Written only after a successful entitlement parse in sync and removed by forget, so the
     * throttle window starts from the last good answer.
     */
    const val KEY_SYNCED_AT = "library_synced_at"
    private const val STORE_URL = "https://gaming.amazon.com/home"
    private val STORE = Store.AMAZON

    /**
     * The logoUrl key is left out when empty; fromCacheJson reads a missing key back as "", so the
     * round trip is unchanged.
     */
    fun toCacheJson(games: List<AmazonGame>): String {
        val arr = JSONArray()
        games.forEach { g ->
            arr.put(
                JSONObject()
                    .put("productId", g.productId)
                    .put("entitlementId", g.entitlementId)
                    .put("title", g.title)
                    .put("artUrl", g.artUrl)
                    .put("heroUrl", g.heroUrl)
                    .put("developer", g.developer)
                    .put("publisher", g.publisher)
                    .put("productSku", g.productSku)
                    .put("versionId", g.versionId)
                    .apply { if (g.logoUrl.isNotEmpty()) put("logoUrl", g.logoUrl) },
            )
        }
        return arr.toString()
    }

    /**
     * A null, blank or unparsable string gives an empty list, and entries that are not objects or
     * lack a productId are dropped before tidy removes duplicates and sorts.
     */
    fun fromCacheJson(s: String?): List<AmazonGame> {
        if (s.isNullOrBlank()) return emptyList()
        // A corrupt cache counts as no cache, so sync then runs loudly and skips the throttle.
        val arr = runCatching { JSONArray(s) }.getOrNull() ?: return emptyList()
        return tidy(
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val productId = o.optString("productId", "")
                if (productId.isEmpty()) return@mapNotNull null
                AmazonGame(
                    productId = productId,
                    entitlementId = o.optString("entitlementId", ""),
                    title = o.optString("title", ""),
                    artUrl = o.optString("artUrl", ""),
                    heroUrl = o.optString("heroUrl", ""),
                    developer = o.optString("developer", ""),
                    publisher = o.optString("publisher", ""),
                    productSku = o.optString("productSku", ""),
                    versionId = o.optString("versionId", ""),
                    logoUrl = o.optString("logoUrl", ""),
                )
            },
        )
    }

    // One entry per product id, sorted by title.
    private fun tidy(games: List<AmazonGame>): List<AmazonGame> =
        games.distinctBy { it.productId }.sortedBy { it.title.lowercase() }

    fun cached(context: Context): List<AmazonGame> =
        fromCacheJson(AmazonPrefs.get(context).getString(KEY_CACHE, null))

    /**
     * Only the list and the stamp are removed; vcover_ and size_ keys stay, so posters survive a
     * sign-out.
     */
    fun forget(context: Context) {
        AmazonPrefs.get(context).edit().remove(KEY_CACHE).remove(KEY_SYNCED_AT).apply()
    }

    /**
     * Picks images by fallback: wide prefers hero over portrait art, and tall prefers the
     * SteamGridDB poster, then portrait, then hero. Example: artUrl "a", heroUrl "" and no poster
     * gives imageUrl "a" and tallImageUrl "a". A blank title with productId "x.y.z" shows as "z".
     */
    fun toCatalogItem(context: Context, game: AmazonGame): CatalogItem {
        val p = AmazonPrefs.get(context)
        // A failed poster fetch is stored as "", which is treated here as no poster.
        val grid = p.getString("vcover_${game.productId}", null)?.takeUnless { it.isBlank() }
        val portrait = game.artUrl.ifEmpty { null }
        val wide = game.heroUrl.ifEmpty { null }
        return CatalogItem(
            store = STORE,
            id = game.productId,
            title = game.title.ifBlank { game.productId.substringAfterLast('.') },
            imageUrl = wide ?: portrait,
            tallImageUrl = grid ?: portrait ?: wide,
            publisher = game.publisher,
            storeUrl = STORE_URL,
            developer = game.developer,
            owned = true,
            sizeBytes = p.getLong("size_${game.productId}", 0).takeIf { it > 0 } ?: 0,
            extra = mapOf(
                "entitlementId" to game.entitlementId,
                "sku" to game.productSku,
                "version" to game.versionId,
            ),
            logoUrl = game.logoUrl.ifEmpty { null },
        )
    }

    /* ---- sync ------------------------------------------------------------ */

    // At most one game-list + poster sync at a time.
    private val running = AtomicBoolean(false)

    // The game-list re-pulls at most every six hours unless the player forces it.
    private const val THROTTLE_MS = 6L * 60 * 60 * 1000

    // Posters fetched per sync, one request each.
    private const val PER_SYNC_FETCHES = 40

    /**
     * Items are built on the calling thread; only the shelf update runs inside StoresState.post.
     */
    private fun publish(app: Context, games: List<AmazonGame>) {
        val items = games.map { toCatalogItem(app, it) }
        StoresState.post {
            StoresState.library[STORE] = mergeItems(StoresState.library[STORE], items)
            val installedIds = StoresState.installed
                .filter { it.sidecar.store == STORE }
                .map { it.sidecar.id }
                .toSet()
            // Trending holds only owned games that are not installed, and the existing art list is
            // carried over.
            StoresState.shelves[STORE] = StoreShelves(
                trending = items.filter { it.id !in installedIds },
                art = StoresState.shelves[STORE]?.art.orEmpty(),
            )
        }
    }

    /**
     * Only games with no vcover key at all are fetched, at most 40 per call on four threads.
     * Example: 100 uncovered games means 40 now and the rest on later syncs. The caller blocks
     * until the pool finishes.
     */
    private fun backfillPosters(app: Context, games: List<AmazonGame>) {
        val p = AmazonPrefs.get(app)
        val todo = games.filter { !p.contains("vcover_${it.productId}") }
            .take(PER_SYNC_FETCHES)
        if (todo.isEmpty()) return
        val pool = Executors.newFixedThreadPool(4)
        try {
            todo.forEach { g ->
                pool.execute {
                    // Any exception turns into "", which still writes the key, so that game is not
                    // fetched again.
                    val url = runCatching { StoreNet.sgdbPoster(g.title) }.getOrDefault("")
                    p.edit().putString("vcover_${g.productId}", url).apply()
                }
            }
        } finally {
            // shutdown lets queued fetches finish; the wait is capped at five minutes, after which
            // the method returns while the remaining tasks may keep running.
            pool.shutdown()
            pool.awaitTermination(5, TimeUnit.MINUTES)
        }
    }

    /**
     * One entitlement call through [AmazonNative].
     * The answer is handed back even when it carries an error,
     * so the caller can report why the call failed.
     */
    private fun entitlements(token: String, serial: String): JSONObject? =
        AmazonNative.call(
            "library.entitlements",
            JSONObject().put("accessToken", token).put("deviceSerial", serial),
        )

    /**
     * Any answer carrying an error key counts as a failure, even if it also holds games.
     */
    private fun failed(r: JSONObject?): Boolean =
        r == null || r.has("error")

    /**
     * Missing fields become "" through optString. versionId is never read from the answer and
     * always comes from the prior cached entry; the logo keeps the prior value when the answer has
     * none.
     */
    internal fun gameFrom(o: JSONObject, prior: AmazonGame?): AmazonGame =
        AmazonGame(
            productId = o.optString("productId"),
            entitlementId = o.optString("entitlementId"),
            title = o.optString("title"),
            artUrl = o.optString("art"),
            heroUrl = o.optString("hero"),
            developer = o.optString("developer"),
            publisher = o.optString("publisher"),
            productSku = o.optString("sku"),
            versionId = prior?.versionId.orEmpty(),
            logoUrl = o.optString("logo").ifEmpty { prior?.logoUrl.orEmpty() },
        )

    /**
     * Full library sync.  The cached list is published at once; the
     * entitlement call is throttled unless [force] is set.
     *
     * A sync with a cached list that is not forced runs quietly and
     * posts no progress lines.
     */
    fun sync(context: Context, force: Boolean) {
        // A call made while a sync runs returns at once and posts nothing; the finally block
        // clears the flag on every exit path.
        if (!running.compareAndSet(false, true)) return
        val app = context.applicationContext
        val p = AmazonPrefs.get(app)
        val cached = cached(app)
        val quiet = cached.isNotEmpty() && !force
        try {
            // The cached list appears right away, before any network work.
            if (cached.isNotEmpty()) publish(app, cached)

            // Every call below goes through the store engine, so no engine = no sync.
            if (!AmazonNative.ready()) {
                syncProblem("Amazon Games: the store engine is not available")
                return
            }

            val lastSync = p.getLong(KEY_SYNCED_AT, 0L)
            // A stamp in the future makes the difference negative and falls outside the range, so
            // a full sync runs. The throttled path still fetches posters and republishes, so newly
            // fetched art shows up.
            if (!force && cached.isNotEmpty() && System.currentTimeMillis() - lastSync in 0 until THROTTLE_MS) {
                backfillPosters(app, cached)
                publish(app, cached)
                syncProblem(null)
                return
            }

            if (!quiet) {
                StoresState.post { StoresState.status[STORE] =
                    app.getString(R.string.stores_sync_sign_in) }
            }
            // A missing credential and a missing valid token both give the same not-signed-in
            // line.
            val creds = AmazonCredentialStore.load(app)
            if (creds == null) {
                syncProblem(StoresState.notSignedInLine(STORE))
                return
            }
            val token = AmazonCredentialStore.getValidAccessToken(app)
            if (token == null) {
                syncProblem(StoresState.notSignedInLine(STORE))
                return
            }
            if (!quiet) {
                StoresState.post { StoresState.status[STORE] =
                    app.getString(R.string.stores_sync_game_list) }
            }

            // On a rejected call, refresh the session once and retry.
            var resp = entitlements(token, creds.deviceSerial)
            if (failed(resp)) {
                StoresState.logLine(
                    "amazon: library call failed (${resp?.optString("error").orEmpty()
                        .ifEmpty { "no answer" }}); refreshing the session",
                )
                // refreshNow yields a new token or null; on null the failed response stays and is
                // handled below.
                AmazonCredentialStore.refreshNow(app, token)
                    ?.let { resp = entitlements(it, creds.deviceSerial) }
            }
            // Checked after the retry, so a sign-in request from either call ends the sync.
            if (resp?.optBoolean("signIn") == true) {
                syncProblem(StoresState.notSignedInLine(STORE)); return
            }
            // When a cache exists, a failed call is only logged and the problem is cleared,
            // leaving the cached shelf in place.
            if (failed(resp)) {
                val err = resp?.optString("error").orEmpty()
                StoresState.logLine("amazon: library sync failed: ${err.ifEmpty { "no answer" }}")
                if (cached.isEmpty()) {
                    syncProblem(app.getString(R.string.stores_sync_amazon_no_answer))
                } else {
                    syncProblem(null)
                }
                return
            }

            // The non-null assertion holds because failed(resp) was false; a missing games array
            // counts as empty.
            val arr = resp!!.optJSONArray("games") ?: JSONArray()
            if (arr.length() == 0) {
                // An empty answer keeps the cached list; it is only reported when nothing is cached.
                if (cached.isEmpty()) {
                    syncProblem(app.getString(R.string.stores_sync_no_games, STORE.label))
                } else {
                    syncProblem(null)
                }
                return
            }
            // Prior entries supply versionId and logo to gameFrom, matched by productId.
            val priors = cached.associateBy { it.productId }
            val fresh = tidy(
                (0 until arr.length()).mapNotNull { j ->
                    val o = arr.optJSONObject(j) ?: return@mapNotNull null
                    if (o.optString("productId").isEmpty()) return@mapNotNull null
                    gameFrom(o, priors[o.optString("productId")])
                },
            )
            // SharedPreferences.apply updates memory at once, so the vcover keys written during
            // backfill and this cache are visible to toCatalogItem right away.
            p.edit()
                .putString(KEY_CACHE, toCacheJson(fresh))
                .putLong(KEY_SYNCED_AT, System.currentTimeMillis())
                .apply()
            // total falls back to the game count when the answer has no total.
            StoresState.logLine(
                "amazon: library has ${fresh.size} games (${resp!!.optInt("total", fresh.size)} entitlements)",
            )

            if (!quiet) {
                StoresState.post { StoresState.status[STORE] =
                    app.getString(R.string.stores_sync_cover_art) }
            }
            // Posters are fetched before publishing so the new items already carry them.
            backfillPosters(app, fresh)
            publish(app, fresh)
            syncProblem(null)
        } catch (e: Exception) {
            // An exception with no message gets the generic failure line.
            syncProblem(e.message ?: app.getString(R.string.stores_sync_failed))
        } finally {
            running.set(false)
        }
    }

    /**
     * Always clears the progress line; a null problem clears any earlier problem, otherwise the
     * text replaces it.
     */
    private fun syncProblem(problem: String?) {
        StoresState.post {
            StoresState.status.remove(STORE)
            if (problem == null) StoresState.problems.remove(STORE)
            else StoresState.problems[STORE] = problem
        }
    }
}

/*
 * Keeps the owned Epic games list in EpicPrefs as a JSON array with a last-sync time, and turns
 * entries into store-neutral CatalogItem values. sync() is the only writer of the cache: it takes
 * a process-wide busy flag, checks login and a six-hour throttle, asks EpicNative for owned
 * records, and enriches each one through EpicApiClient.catalogDetails. gameFrom() merges every
 * record with its catalog details and the previous cached snapshot, and visible() drops DLC. The
 * result is written back with toCacheJson(). cached() reads the list back through fromCacheJson(),
 * which also de-duplicates and sorts it.
 */
package com.taldevik.launcher.stores.epic

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.cleanStoreText
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

// Epic library: fetches owned records, resolves catalog metadata (best effort),
// and caches the resulting games as JSON together with a sync timestamp in EpicPrefs.
object EpicLibrary {
    const val KEY_CACHE = "library_cache"
    const val KEY_SYNCED_AT = "library_synced_at"
    /**
     * Six hours in milliseconds, which is 6 × 3600 × 1000 = 21,600,000.
     */
    private const val THROTTLE_MS = 6L * 3600 * 1000
    /**
     * Upper bound for a cached installSize: 1 × 1024⁴ bytes. Values outside 0..MAX_SIZE load as 0.
     */
    private const val MAX_SIZE = 1L * 1024 * 1024 * 1024 * 1024

    /**
     * Shared by every caller in the process, so only one sync runs at a time.
     */
    private val running = AtomicBoolean(false)

    /**
     * Outcome of sync(). Only Ok carries games, and Failed carries a message ready to show.
     */
    sealed class SyncResult {
        object Busy : SyncResult()
        object Throttled : SyncResult()
        object NotLoggedIn : SyncResult()
        class Ok(val games: List<EpicGame>) : SyncResult()
        class Failed(val message: String) : SyncResult()
    }

    // ---- Cache JSON -------------------------------------------------------

    fun toCacheJson(games: List<EpicGame>): String {
        // isDlc is not written. DLC is already filtered out by visible() in sync() before the
        // cache is stored.
        val arr = JSONArray()
        for (g in games) {
            arr.put(
                JSONObject()
                    .put("appName", g.appName)
                    .put("namespace", g.namespace)
                    .put("catalogItemId", g.catalogItemId)
                    .put("title", g.title)
                    .put("artCover", g.artCover)
                    .put("artSquare", g.artSquare)
                    .put("developer", g.developer)
                    .put("description", g.description)
                    .put("version", g.version)
                    .put("installSize", g.installSize)
                    .put("canRunOffline", g.canRunOffline)
                    .put("releaseDate", g.releaseDate)
                    .put("publisher", g.publisher)
                    .let { o ->
                        // artLogo is only written when present.
                        if (g.artLogo.isNotEmpty()) o.put("artLogo", g.artLogo) else o
                    },
            )
        }
        return arr.toString()
    }

    /**
     * Never throws on bad input. Null, blank or unparsable text gives an empty list.
     */
    fun fromCacheJson(text: String?): List<EpicGame> {
        if (text.isNullOrBlank()) return emptyList()
        val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        val out = ArrayList<EpicGame>(arr.length())
        for (i in 0 until arr.length()) {
            // Skips non-object elements and entries without an appName, because appName is the
            // identity used by tidy() and by sync's merge.
            val o = arr.optJSONObject(i) ?: continue
            val appName = o.optString("appName", "")
            if (appName.isEmpty()) continue
            out.add(
                EpicGame(
                    appName = appName,
                    namespace = o.optString("namespace", ""),
                    catalogItemId = o.optString("catalogItemId", ""),
                    title = o.optString("title", "").ifEmpty { appName },
                    artCover = o.optString("artCover", ""),
                    artSquare = o.optString("artSquare", ""),
                    developer = o.optString("developer", ""),
                    description = o.optString("description", ""),
                    version = o.optString("version", ""),
                    installSize = o.optLong("installSize", 0L).takeIf { it in 0..MAX_SIZE } ?: 0L,
                    canRunOffline = o.optBoolean("canRunOffline", true),
                    releaseDate = o.optString("releaseDate", ""),
                    publisher = o.optString("publisher", ""),
                    artLogo = o.optString("artLogo", ""),
                ),
            )
        }
        // The cache may have been edited outside sync, so reading it de-duplicates and re-sorts
        // it. For duplicate appNames the first entry wins.
        return tidy(out)
    }

    /** De-dupe by appName, sort by title. DLC is filtered separately. */
    private fun tidy(games: List<EpicGame>): List<EpicGame> =
        games.distinctBy { it.appName }.sortedBy { it.title.lowercase() }

    // ---- Local (cached) accessor -----------------------------------------

    fun cached(context: Context): List<EpicGame> =
        fromCacheJson(EpicPrefs.get(context).getString(KEY_CACHE, null))

    /**
     * Removes the list and the timestamp together, so the next sync is never throttled.
     */
    fun forget(context: Context) {
        EpicPrefs.get(context).edit()
            .remove(KEY_CACHE)
            .remove(KEY_SYNCED_AT)
            .apply()
    }

    // ---- Bridge: EpicGame -> unified CatalogItem --------------------------

    fun toCatalogItem(context: Context, game: EpicGame): CatalogItem {
        // The "release_<appName>" and "size_<appName>" prefs entries act only as fallbacks here.
        // Release date is read only when the game has none, and size is read only when the stored
        // value is positive.
        val prefs = EpicPrefs.get(context)
        // Each image falls back to the other one, so a game with only square art still gets a tall
        // image URL. If both are empty, both URLs are null.
        return CatalogItem(
            store = Store.EPIC,
            id = game.appName,
            title = game.title.ifEmpty { game.appName },
            tallImageUrl = game.artCover.ifEmpty { null } ?: game.artSquare.ifEmpty { null },
            imageUrl = game.artSquare.ifEmpty { null } ?: game.artCover.ifEmpty { null },
            developer = game.developer,
            publisher = game.publisher,
            releaseDate = game.releaseDate.ifEmpty { prefs.getString("release_${game.appName}", "") ?: "" },
            description = cleanStoreText(game.description),
            owned = true,
            sizeBytes = prefs.getLong("size_${game.appName}", 0L).takeIf { it > 0 } ?: game.installSize,
            storeUrl = "https://store.epicgames.com/en-US/browse?q=" + URLEncoder.encode(
                game.title.ifEmpty { game.appName }, "UTF-8",
            ),
            extra = mapOf(
                "namespace" to game.namespace,
                "catalogItemId" to game.catalogItemId,
                "version" to game.version,
            ),
            logoUrl = game.artLogo.ifEmpty { null },
        )
    }

    // ---- Sync (network + native calls — call off the UI thread) ----------

    fun sync(context: Context, force: Boolean, status: (String) -> Unit): SyncResult {
        // Returns before the try block, so the finally block cannot clear a flag that another
        // running sync holds.
        if (!running.compareAndSet(false, true)) return SyncResult.Busy
        return try {
            val app = context.applicationContext
            val prefs = EpicPrefs.get(app)
            // The previous snapshot is read up front. It serves the throttle check, the
            // empty-records fallback and the per-field merge.
            val cachedList = cached(app)
            status(app.getString(R.string.stores_sync_sign_in))

            if (!EpicCredentialStore.isLoggedIn(app)) return SyncResult.NotLoggedIn

            val syncedAt = prefs.getLong(KEY_SYNCED_AT, 0L)
            // The elapsed time must be in [0, THROTTLE_MS). A syncedAt of 0 gives a huge
            // difference, and a clock moved backwards gives a negative one. Both cases sync. For
            // example, a sync 2 hours ago is throttled, while one 7 hours ago is not. An empty
            // cache is never throttled.
            if (!force && cachedList.isNotEmpty() &&
                System.currentTimeMillis() - syncedAt in 0 until THROTTLE_MS
            ) {
                return SyncResult.Throttled
            }

            // Login can pass while token refresh fails, so a missing token also counts as not
            // logged in.
            val token = EpicCredentialStore.getValidAccessToken(app) ?: return SyncResult.NotLoggedIn
            status(app.getString(R.string.stores_sync_game_list))

            val payload = JSONObject().put("accessToken", token)
            val resp = EpicNative.call("library.owned", payload)
                ?: return SyncResult.Failed(app.getString(R.string.stores_sync_failed))
            // A sign-in flag in the response takes priority over any error field.
            if (resp.optBoolean("signIn", false)) return SyncResult.NotLoggedIn
            if (resp.has("error")) {
                val msg = resp.optString("error").ifEmpty { app.getString(R.string.stores_sync_failed) }
                return SyncResult.Failed(msg)
            }
            val records = resp.optJSONArray("records") ?: JSONArray()
            // An empty answer keeps the old cache and does not update the timestamp, so the next
            // call may sync again at once.
            if (records.length() == 0) {
                return if (cachedList.isNotEmpty()) {
                    SyncResult.Ok(cachedList)
                } else {
                    SyncResult.Failed(app.getString(R.string.stores_sync_no_games, Store.EPIC.label))
                }
            }

            // Merge each owned record with its catalog details and the previous snapshot.
            val byAppName = cachedList.associateBy { it.appName }
            // Null elements still count toward total, so the progress figures include skipped
            // records.
            val total = records.length()
            val merged = ArrayList<EpicGame>(total)
            for (i in 0 until total) {
                val r = records.optJSONObject(i) ?: continue
                // Progress is posted on indices 0, 5, 10 and so on. With 12 records this shows
                // "0/12", "5/12" and "10/12".
                if (i % 5 == 0) status(app.getString(R.string.stores_sync_details, i, total))
                // Makes one catalog request per record, in sequence, on the calling thread.
                val details = EpicApiClient.catalogDetails(
                    token,
                    r.optString("namespace"),
                    r.optString("catalogItemId"),
                )
                val prev = byAppName[r.optString("appName")]
                merged.add(gameFrom(r, details, prev))
            }

            val final = visible(merged)

            // Written with apply(), so the write to disk is asynchronous. The returned list is
            // final, not what is re-read from prefs.
            prefs.edit()
                .putString(KEY_CACHE, toCacheJson(final))
                .putLong(KEY_SYNCED_AT, System.currentTimeMillis())
                .apply()
            SyncResult.Ok(final)
        } catch (e: Exception) {
            // Any exception inside the try ends as Failed. The exception's message is used when it
            // has one.
            SyncResult.Failed(e.message ?: context.getString(R.string.stores_sync_failed))
        } finally {
            running.set(false)
        }
    }

    /** EpicGame from an owned-record plus best-effort catalog metadata. The
     *  details object carries one catalog-item's JSON (or null); each field
     *  falls back to the previous snapshot, then to "" / record defaults. */
    internal fun gameFrom(record: JSONObject, details: JSONObject?, before: EpicGame?): EpicGame {
        val appName = record.optString("appName")
        // Missing details act as an empty object. Every pick() then falls through to the previous
        // snapshot.
        val c = details ?: JSONObject()
        fun pick(key: String, prevVal: String?): String {
            val apiVal = c.optString(key, "")
            return apiVal.ifEmpty { prevVal ?: "" }
        }
        return EpicGame(
            appName = appName,
            namespace = record.optString("namespace"),
            catalogItemId = record.optString("catalogItemId"),
            title = pick("title", before?.title?.takeIf { it != appName } ?: appName),
            artCover = pick("tall", before?.artCover),
            artSquare = pick("wide", before?.artSquare),
            developer = pick("developer", before?.developer),
            description = pick("description", before?.description),
            version = before?.version ?: "",
            installSize = before?.installSize ?: 0L,
            canRunOffline = if (details != null) c.optBoolean("canRunOffline", true) else (before?.canRunOffline ?: true),
            releaseDate = pick("releaseDate", before?.releaseDate),
            publisher = pick("publisher", before?.publisher),
            isDlc = c.optBoolean("dlc", false),
            artLogo = pick("logo", before?.artLogo),
        )
    }

    /** Main-library view: DLC entitlements are separate apps in the library
     *  response; they are filtered out only when non-DLC entries remain. */
    internal fun visible(games: List<EpicGame>): List<EpicGame> {
        // If every entry is DLC, they are all kept. For example, [dlcA, dlcB] stays as both, while
        // [gameX, dlcA] becomes [gameX].
        val nondlc = games.filter { !it.isDlc }
        return tidy(if (nondlc.isNotEmpty()) nondlc else games)
    }
}

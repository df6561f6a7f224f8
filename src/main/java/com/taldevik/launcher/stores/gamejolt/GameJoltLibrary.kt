package com.taldevik.launcher.stores.gamejolt

import android.content.Context

import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.mergeItems

import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Game Jolt library sync - store **memberships** only:
 * owned games here, everything else on the fly.
 */
object GameJoltLibrary {

    /**
     * Ten minutes in milliseconds (600,000).
     */
    private const val THROTTLE_MS = 10 * 60 * 1000L
    private const val MAX_PAGES = 20

    @Volatile private var syncedAt = 0L
    private val running = AtomicBoolean(false)

    /**
     * Full library sync on background threads - NEVER call from the main thread
     * (it would block on the network). Safe to call repeatedly: throttled to
     * once per 10 minutes unless [force], one sweep at a time globally.
     */
    fun sync(context: Context, force: Boolean) {
        val app = context.applicationContext
        // A call made while a sweep is running returns at once instead of waiting; the finally
        // block clears the flag on every return path.
        if (!running.compareAndSet(false, true)) return
        try {
            val cookies = GameJoltAuth.cookies(app)
            val username = GameJoltAuth.username(app)
            if (cookies.isBlank() || username.isBlank()) {
                StoresState.post {
                    StoresState.status.remove(Store.GAMEJOLT)
                    StoresState.problems[Store.GAMEJOLT] = app.getString(R.string.stores_sync_sign_in)
                }
                return
            }
            val current = StoresState.library[Store.GAMEJOLT].orEmpty()
            // The throttle only applies to a non-empty library, so an empty one is fetched on
            // every call.
            if (!force && current.isNotEmpty() && System.currentTimeMillis() - syncedAt < THROTTLE_MS) return
            if (current.isEmpty()) {
                StoresState.post { StoresState.status[Store.GAMEJOLT] = app.getString(R.string.stores_sync_game_list) }
            }

            // Owner path: `/web/library/games/owned/@username` lists the
            // user's owned games as one paginated list.
            val path = "/web/library/games/owned/@${URLEncoder.encode(username, "UTF-8")}"
            val owned = games(app, path, owned = true)
            if (owned == null) {
                StoresState.post {
                    StoresState.status.remove(Store.GAMEJOLT)
                    StoresState.problems[Store.GAMEJOLT] = app.getString(R.string.stores_sync_failed)
                }
                return
            }
            // Set only after a successful fetch, so a failed sync does not start the throttle
            // window and the next call retries.
            syncedAt = System.currentTimeMillis()
            StoresState.post {
                StoresState.status.remove(Store.GAMEJOLT)
                StoresState.problems.remove(Store.GAMEJOLT)
                StoresState.library[Store.GAMEJOLT] = mergeItems(StoresState.library[Store.GAMEJOLT], owned)
            }
            StoresState.logLine("Game Jolt: ${owned.size} owned games")
        } finally {
            running.set(false)
        }
    }

    /**
     * Zeroing the timestamp lets the next unforced sync through even with a non-empty library.
     */
    fun reset() {
        syncedAt = 0L
    }

    /**
     * Paginate a Game Jolt games listing (`/web/search/games?...` or
     * `/web/library/games/owned/@<user>`). Null on a failed FIRST page;
     * failures after partial data return what arrived. Duplicate ids are
     * skipped, `owned` flags membership.
     */
    fun games(context: Context, path: String, owned: Boolean): List<CatalogItem>? {
        val cookies = GameJoltAuth.cookies(context)
        val out = ArrayList<CatalogItem>()
        val ids = HashSet<Any>()
        // At most 20 pages are requested per listing.
        for (page in 1..MAX_PAGES) {
            val call = GameJoltApi.get(if (page == 1) path else "$path${if ('?' in path) '&' else '?'}page=$page", cookies)
            // Only a failed first page means failure; a later failure keeps the pages already
            // collected.
            if (!call.ok) return if (page == 1) null else out
            val items = GameJoltCatalog.items(call.payload?.optJSONArray("games"), owned)
                .filter { ids.add(it.id) }
            if (items.isEmpty()) break
            out.addAll(items)
            val total = call.payload?.optInt("totalGamesCount") ?: 0
            // Stops once the collected count reaches the reported total, e.g. total 45 and 48
            // collected. A missing or zero total never stops early.
            if (total in 1..out.size) break
        }
        return out
    }
}

package com.taldevik.launcher.stores.gamejolt

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

/**
 * Game Jolt collections, two kinds:
 *
 *  - "Games I Follow" — a synthetic collection over the account's
 *    followed-games feed;
 *  - the user's own library playlists.
 */
object GameJoltCollections {

    /** Pseudo-id of the "Games I Follow" collection itself. */
    const val FOLLOWED = "followed"
    private const val PLAYLIST = "playlist:"

    var list by mutableStateOf<List<GameJoltCollection>>(emptyList())
        private set
    var selected by mutableStateOf<String?>(null)
        private set

    /** Membership per collection id. */
    private val games = mutableStateMapOf<String, List<CatalogItem>>()
    /** Keys ("generation:id") of loads currently in flight. */
    private val loading = ConcurrentHashMap.newKeySet<String>()

    /**
     * A game in two collections appears twice.
     */
    fun items(): List<CatalogItem> = games.values.flatten()
    /** The fetched membership of [id], or null while it's still loading. */
    fun gamesOf(id: String): List<CatalogItem>? = games[id]

    fun chosen(): GameJoltCollection? = list.firstOrNull { it.id == selected }
    /** Bumped by [clear]; post writes carry the value they started under. */
    @Volatile
    private var generation = 0

    fun clear() {
        // Bumped before the post so that threads already running see the mismatch and drop their
        // results.
        generation++
        StoresState.post {
            list = emptyList()
            selected = null
            games.clear()
        }
    }

    fun load(context: Context) {
        val app = context.applicationContext
        val started = generation
        // The key has nothing after the colon, so there is one collections load per generation and
        // a repeat call while it runs returns at once.
        val key = "$started:"
        if (!loading.add(key)) return
        Thread({
            try {
                val cookies = GameJoltAuth.cookies(app)
                if (cookies.isBlank()) return@Thread
                val playlists = playlists(cookies) ?: return@Thread
                val fetched = listOf(GameJoltCollection(FOLLOWED, app.getString(R.string.stores_gamejolt_followed))) +
                    parse(playlists)

                if (started != generation) return@Thread
                StoresState.post {
                    // Checked again on the posting side because clear() may run between the
                    // worker's check and this block.
                    if (started != generation) return@post
                    list = fetched
                    // A selection whose collection didn't come back
                    // from the server falls back to showing the full library.
                    if (selected != null && list.none { it.id == selected }) selected = null
                }
                StoresState.logLine("Game Jolt: ${fetched.size} collections")
                selected?.let { fetchGames(app, it, started) }
            } finally {
                // Released on every exit, including the early returns, so a later load can run.
                loading.remove(key)
            }
        }, "gamejolt-collections").start()
    }

    /** Selects a collection (null = no filter) and fetches its games. */
    fun select(context: Context, id: String?) {
        // Set at once on the calling thread; null clears the filter without a fetch.
        selected = id
        if (id == null) return
        val app = context.applicationContext
        val started = generation
        Thread({ fetchGames(app, id, started) }, "gamejolt-collection-games").start()
    }

    /**
     * The playlists of the account, or null when the library request
     * fails. An answer without any playlists gives an empty array.
     */
    private fun playlists(cookies: String): JSONArray? {
        // Playlists listed directly in the library answer.
        val library = GameJoltApi.get("/web/library", cookies)
        if (!library.ok) return null
        // An empty "playlists" array still ends the search here; only a missing one falls through.
        library.payload?.optJSONArray("playlists")?.let { return it }

        // Otherwise, the `playlist` object of each entry in `collections`.
        library.payload?.optJSONArray("collections")?.let { collections ->
            val flat = JSONArray()
            for (i in 0 until collections.length()) {
                val collection = collections.optJSONObject(i) ?: continue
                collection.optJSONObject("playlist")?.let(flat::put)
            }
            // An empty result goes on to the dedicated endpoint.
            if (flat.length() > 0) return flat
        }

        // Last, the dedicated playlists endpoint; empty if it gives nothing.
        return GameJoltApi.get("/web/library/playlists", cookies)
            .takeIf { it.ok }?.payload?.optJSONArray("playlists") ?: JSONArray()
    }

    internal fun parse(playlists: JSONArray): List<GameJoltCollection> =
        (0 until playlists.length()).mapNotNull { i ->
            val playlist = playlists.optJSONObject(i) ?: return@mapNotNull null
            // optLong gives 0 for a missing or non-numeric id, so such entries are skipped.
            val id = playlist.optLong("id").takeIf { it > 0 } ?: return@mapNotNull null
            val name = playlist.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            GameJoltCollection(PLAYLIST + id, name)
        }

    /** The games endpoint for a collection id, or null for an unknown id. */
    internal fun path(id: String, username: String): String? = when {
        // The username is form-encoded, so "a b" becomes "a+b".
        id == FOLLOWED -> "/web/library/games/followed/@${URLEncoder.encode(username, "UTF-8")}"
        id.startsWith(PLAYLIST) ->
            id.removePrefix(PLAYLIST).toLongOrNull()?.let { "/web/library/games/playlist/$it" }
        else -> null
    }

    private fun fetchGames(app: Context, id: String, started: Int) {
        val key = "$started:$id"
        // One fetch per generation and id at a time.
        if (!loading.add(key)) return
        try {
            // An unknown id returns without a request or a log line.
            val url = path(id, GameJoltAuth.username(app)) ?: return
            val fetched = GameJoltLibrary.games(app, url, false) ?: run {
                // gamesOf(id) stays null, so the collection still reads as loading.
                StoresState.logLine("Game Jolt: collection $id failed") // don't cache a failure as empty
                return
            }
            // Results fetched before a clear() are dropped rather than written into the emptied
            // map.
            StoresState.post { if (started == generation) games[id] = fetched }
            StoresState.logLine("Game Jolt: collection $id has ${fetched.size} games")
        } finally {
            loading.remove(key)
        }
    }
}

/*
 * Fetches the signed-in itch.io account's collections, and the games of a selected collection, on
 * background threads, and publishes results into Compose state through StoresState.post. A
 * generation counter ties each fetch to the session it started in: clear bumps it, so a fetch
 * still running drops its results instead of refilling state that was just emptied. The loading
 * set allows one list load per generation and one games fetch per generation and collection. When
 * the list arrives, load also fetches the games of a collection already selected; select fetches
 * them directly.
 */
package com.taldevik.launcher.stores.itch

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState
import java.util.concurrent.ConcurrentHashMap

/**
 * The itch.io account's collections, offered as library filters: the list, the one selected, and
 * the games of each collection once fetched.
 */
object ItchCollections {
    /** One collection: its id, title and how many games it holds. */
    data class Collection(val id: String, val title: String, val count: Int)

    /**
     * Pages read per collection; games past the twentieth page are never fetched.
     */
    private const val MAX_PAGES = 20

    var list by mutableStateOf<List<Collection>>(emptyList())
        private set
    var selected by mutableStateOf<String?>(null)
        private set

    private val games = mutableStateMapOf<String, List<CatalogItem>>()
    /**
     * Holds "generation:" for list loads and "generation:collectionId" for games fetches; add is
     * the single-flight check across threads.
     */
    private val loading = ConcurrentHashMap.newKeySet<String>()

    /**
     * Volatile because worker threads compare it with the generation they started in while clear
     * bumps it from another thread.
     */
    @Volatile
    private var generation = 0

    /** The fetched games of [id], or null while they are still loading. */
    fun gamesOf(id: String): List<CatalogItem>? = games[id]

    fun chosen(): Collection? = list.firstOrNull { it.id == selected }

    fun clear() {
        // Bumped at once on the caller's thread so running fetches see the mismatch, while the
        // state itself is emptied later on the main thread.
        generation++
        StoresState.post {
            list = emptyList()
            selected = null
            games.clear()
        }
    }

    /** Reads the account's collections (once at a time). */
    fun load(context: Context) {
        val app = context.applicationContext
        val started = generation
        val key = "$started:"
        // False when a load for this generation is already running, so a second call starts no
        // thread.
        if (!loading.add(key)) return
        Thread({
            try {
                val apiKey = ItchAuth.key(app)
                if (apiKey.isBlank()) return@Thread
                // No answer or no "collections" array ends the thread without touching the list.
                val array = ItchApi.get("/profile/collections", apiKey)?.optJSONArray("collections") ?: return@Thread
                // Entries without a positive id are dropped; a blank title falls back to the id,
                // so id 42 with an empty title shows as "42".
                val fetched = (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull { c ->
                    val id = c.optLong("id").takeIf { it > 0 } ?: return@mapNotNull null
                    Collection(id.toString(), c.optString("title").ifBlank { id.toString() }, c.optInt("games_count"))
                }
                // Checked here to skip posting, and again inside the post, since clear may run
                // between the two.
                if (started != generation) return@Thread
                StoresState.post {
                    if (started != generation) return@post
                    list = fetched
                    // A selection that is no longer in the list is reset to no filter.
                    if (selected != null && list.none { it.id == selected }) selected = null
                }
                StoresState.logLine("itch.io: ${fetched.size} collections")
                // The selected collection's games are fetched on this same thread, under the
                // generation this load started in.
                selected?.let { fetchGames(app, it, started) }
            } finally {
                // Removed even on early returns, so a later load can try again.
                loading.remove(key)
            }
        }, "itch-collections").start()
    }

    /** Selects a collection (null = no filter) and fetches its games. */
    fun select(context: Context, id: String?) {
        // Set before the fetch, so the filter switches at once and gamesOf returns null until the
        // games arrive.
        selected = id
        if (id == null) return
        val app = context.applicationContext
        val started = generation
        Thread({ fetchGames(app, id, started) }, "itch-collection-games").start()
    }

    private fun fetchGames(app: Context, id: String, started: Int) {
        val key = "$started:$id"
        if (!loading.add(key)) return
        try {
            val apiKey = ItchAuth.key(app)
            if (apiKey.isBlank()) return
            // Library items by id: a game already in the library is reused as is, other games are
            // built by ItchBackend.item.
            val owned = StoresState.library[com.taldevik.launcher.stores.Store.ITCH].orEmpty().associateBy { it.id }
            val out = ArrayList<CatalogItem>()
            for (page in 1..MAX_PAGES) {
                val array = ItchApi.get("/collections/$id/collection-games?page=$page", apiKey)
                    ?.optJSONArray("collection_games")
                // No answer on page 1 logs a failure and stores nothing, so gamesOf stays null; no
                // answer on a later page keeps the pages already read.
                if (array == null) {
                    if (page == 1) {
                        StoresState.logLine("itch.io: collection $id failed")
                        return
                    }
                    break
                }
                // An empty page ends paging before MAX_PAGES.
                if (array.length() == 0) break
                for (i in 0 until array.length()) {
                    val game = array.optJSONObject(i)?.optJSONObject("game") ?: continue
                    out += owned[game.optString("id")] ?: ItchBackend.item(game, null)
                }
            }
            // Keeps the first item of each id across pages, and stores only if no clear happened
            // meanwhile; the log line below counts before duplicates are dropped.
            StoresState.post { if (started == generation) games[id] = out.distinctBy { it.id } }
            StoresState.logLine("itch.io: collection $id has ${out.size} games")
        } finally {
            loading.remove(key)
        }
    }
}

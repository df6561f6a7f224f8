/*
 * Holds Compose-observable state for the Game Jolt browse list and loads pages on background
 * threads. choose() and sync() reset the list and start over, while more() fetches the next page.
 * A generation counter discards results from loads begun before a reset. Results are applied
 * through StoresState.post, and a page with no unseen raw ids marks the list as ended.
 */
package com.taldevik.launcher.stores.gamejolt

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState

object GameJoltBrowseState {

    var query: GameJoltQuery by mutableStateOf(GameJoltQuery())
        private set
    var items: List<CatalogItem> by mutableStateOf(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var ended by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set

    /**
     * Page number for the next fetch, starting at 1.
     */
    private var next = 1
    private var generation = 0
    private val seenRaw = HashSet<String>()
    /**
     * Mature setting used by the last started load; null before the first load.
     */
    private var loadedMature: Boolean? = null

    fun sync(context: Context, showMature: Boolean) {
        if (!showMature && query.maturity.contains("adult")) {
            reset()
            query = query.copy(maturity = query.maturity - "adult")
            more(context)
            return
        }
        // A changed mature setting triggers more(), which resets before loading.
        if (loadedMature != null && loadedMature != showMature) more(context)
    }

    private fun reset() {
        generation += 1
        items = emptyList()
        ended = false
        failed = false
        loading = false
        next = 1
        seenRaw.clear()
    }

    fun choose(context: Context, wanted: GameJoltQuery) {
        if (wanted == query) return
        reset()
        query = wanted
        more(context)
    }

    fun more(context: Context, retry: Boolean = false) {
        val app = context.applicationContext
        val mature = SessionPrefs.storesShowMature(app)
        if (loadedMature != null && loadedMature != mature) reset()
        if (loading || ended) return
        // After a failure, loading resumes only when retry is true.
        if (failed && !retry) return
        loading = true
        failed = false
        val forRun = generation
        val lookedAt = query
        val page = next
        loadedMature = mature
        Thread({
            val built = runCatching { GameJoltBrowse.page(app, lookedAt, page, mature) }.getOrNull()
            StoresState.post {
                // Results of a load started before the last reset are dropped.
                if (forRun != generation) return@post
                loading = false
                if (built == null || built.code !in 200..299) {
                    failed = true
                    return@post
                }
                // seenRaw.add returns false for repeats, so a page that only repeats earlier ids
                // ends paging.
                val fresh = built.rawIds.filter { seenRaw.add(it) }
                if (fresh.isEmpty()) {
                    ended = true
                    return@post
                }
                next = page + 1
                val known = items.mapTo(HashSet()) { it.id }
                val added = built.items.filter { known.add(it.id) }
                // When every parsed item is already shown, the next page is fetched at once
                // instead of adding nothing.
                if (added.isEmpty()) more(app) else items = items + added
            }
        }, "gamejolt-browse").start()
    }
}

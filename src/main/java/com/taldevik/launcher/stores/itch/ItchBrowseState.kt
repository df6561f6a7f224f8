package com.taldevik.launcher.stores.itch

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState

/** The itch.io browse grid: the query, the items loaded so far, and the paging state. */
object ItchBrowseState {

    var query: ItchQuery by mutableStateOf(ItchQuery())
        private set
    var items: List<CatalogItem> by mutableStateOf(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set
    var ended by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set

    private var next = 1

    /** Bumped by reset so a load still running can tell its results are stale. */
    private var generation = 0

    private fun reset() {
        generation += 1
        items = emptyList()
        ended = false
        failed = false
        loading = false
        next = 1
    }

    fun choose(context: Context, wanted: ItchQuery) {
        if (wanted == query) return
        reset()
        query = wanted
        more(context)
    }

    /** Loads the next page; after a failure only a [refetch] tries again. */
    fun more(context: Context, refetch: Boolean = false) {
        val app = context.applicationContext
        if (loading || ended) return
        if (failed && !refetch) return
        loading = true
        failed = false
        val forRun = generation
        val lookedAt = query
        val page = next
        Thread({
            val built = ItchBrowse.page(lookedAt, page)
            StoresState.post {
                if (forRun != generation) return@post
                loading = false
                if (built == null) {
                    failed = true
                    return@post
                }
                if (built.isEmpty()) {
                    ended = true
                    return@post
                }
                next = page + 1
                val known = items.mapTo(HashSet()) { it.id }
                val added = built.filter { known.add(it.id) }
                // A page of only known items moves on to the next one at once.
                if (added.isEmpty()) more(app) else items = items + added
            }
        }, "itch-browse").start()
    }
}

package com.taldevik.launcher.stores.rockstar

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreFront
import com.taldevik.launcher.stores.StoreLibraryCache
import com.taldevik.launcher.stores.StoresState
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The signed-in account's Rockstar library, expanded to installable titles.
 */
object RockstarLibrary {
    /** Generation of the sync in flight, if any; at most one sync per generation runs at a time. */
    private val running = AtomicReference<Int?>(null)

    /** Bumped by [reset]; results of a sync begun before it are discarded. */
    private val generation = AtomicInteger(0)

    /** Titles the account owns, across its non-featured packages. */
    internal fun owned(account: RockstarAccountApps): List<RockstarTitle> =
        account.packages
            .filter { !it.featured }
            .flatMap { RockstarTitles.forName(it.title) }
            .distinct()

    /** Whether the account owns the title, by ROS title id or by a non-featured package named [id]. */
    internal fun owns(
        account: RockstarAccountApps,
        rosId: Int,
        id: String,
    ): Boolean =
        owned(account).any { it.rosTitleId == rosId } ||
            account.packages.any { !it.featured && it.title == id }

    /**
     * Only owned titles that some app in the account delivers are kept, sorted by title ignoring
     * case.
     */
    internal fun games(account: RockstarAccountApps): List<CatalogItem> =
        owned(account)
            .mapNotNull { title ->
                val app = RockstarApps.deliverer(account.apps, title)
                if (app == null) {
                    null
                } else {
                    RockstarTitles.item(title, true, mapOf("app" to app.name, "appId" to app.id))
                }
            }.sortedBy { it.title.lowercase() }
            .toList()

    /**
     * Re-fetches the account's library and republishes it. Updates posted after a [reset] are discarded.
     */
    fun sync(app: Context) {
        val gen = generation.get()
        // getAndSet lets a sync from a newer generation take the slot even while a pre-reset sync
        // is still running. Only a second sync of the same generation returns here.
        if (running.getAndSet(gen) == gen) {
            return
        }
        try {
            val ticket = RockstarAuth.ticket(app)
            if (ticket == null) {
                post(gen) {
                    StoresState.status.remove(Store.ROCKSTAR)
                    StoresState.problems[Store.ROCKSTAR] = app.getString(R.string.stores_sync_sign_in)
                }
                return
            }
            val cached = StoreLibraryCache.load(app, Store.ROCKSTAR)
            post(gen) {
                // The disk cache is shown only when nothing is published yet, so it never replaces
                // a library already in memory.
                if (StoresState.library[Store.ROCKSTAR] == null) {
                    if (cached != null) {
                        StoresState.library[Store.ROCKSTAR] = cached
                        StoresState.shelves[Store.ROCKSTAR]?.let { shelves ->
                            StoresState.shelves[Store.ROCKSTAR] =
                                StoreFront.markOwned(shelves, cached, RockstarCatalog::sameGame)
                        }
                    } else {
                        StoresState.status[Store.ROCKSTAR] = app.getString(R.string.stores_sync_game_list)
                    }
                }
            }
            val account =
                RockstarApps.fetch(ticket.ticket) { line -> StoresState.logLine(line) }
            val updated = games(account)
            // takeIf turns an empty list into null, so nothing is logged when every owned title
            // matched.
            val unmatched =
                owned(account)
                    .filterNot { title -> updated.any { it.id == title.id } }
                    .takeIf { it.isNotEmpty() }
            if (unmatched != null) {
                // Owned titles without a delivering app here are installed from another store.
                val names = unmatched.joinToString(", ") { it.name }
                StoresState.logLine("Rockstar: owned through another store, installs from there: $names")
            }
            post(gen) {
                StoresState.status.remove(Store.ROCKSTAR)
                StoresState.problems.remove(Store.ROCKSTAR)
                StoresState.library[Store.ROCKSTAR] = updated
                StoresState.shelves[Store.ROCKSTAR]?.let { shelves ->
                    StoresState.shelves[Store.ROCKSTAR] =
                        StoreFront.markOwned(shelves, updated, RockstarCatalog::sameGame)
                }
            }
            // The check turns false once a reset bumps the generation, so the save can tell that
            // this result is stale.
            StoreLibraryCache.save(app, Store.ROCKSTAR, updated) { generation.get() == gen }
            StoresState.logLine("Rockstar: ${updated.size} owned games")
        } catch (e: Exception) {
            // The message is capped at 300 characters.
            StoresState.logLine("Rockstar: library sync failed: ${e.javaClass.simpleName} ${e.message.orEmpty().take(300)}")
            post(gen) {
                StoresState.status.remove(Store.ROCKSTAR)
                StoresState.problems[Store.ROCKSTAR] = app.getString(R.string.stores_sync_failed)
            }
        } finally {
            // This clears the marker only while it still holds this sync's generation, so an older
            // sync finishing never frees a newer one's slot.
            running.updateAndGet { if (it == gen) null else it }
        }
    }

    fun reset() {
        // The generation is bumped before the clear is posted, so blocks already queued by an
        // earlier sync skip themselves instead of refilling the library.
        generation.incrementAndGet()
        StoresState.post {
            StoresState.library.remove(Store.ROCKSTAR)
            StoresState.shelves.remove(Store.ROCKSTAR)
        }
    }

    /** Posts [block] through [StoresState]; it runs only if no reset has happened since [gen] was read. */
    private fun post(
        gen: Int,
        block: () -> Unit,
    ) = StoresState.post { if (generation.get() == gen) block() }
}

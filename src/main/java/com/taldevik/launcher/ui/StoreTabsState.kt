package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreTab
import com.taldevik.launcher.stores.arrangeStoreTabs

/**
 * The Stores screen's arranged, filtered tab list. A process-wide singleton: written at startup ([load]) and again
 * whenever the user drags, hides or shows a tab ([reorder]/[setShown]), and read straight from [tabs]. The order and
 * hidden set live in [com.taldevik.launcher.session.SessionPrefs] so they survive a restart.
 */
object StoreTabsState {
    var tabs by mutableStateOf<List<StoreTab>>(emptyList())
        private set

    /**
     * The Library's own tabs in their arranged places, as `(id, label)` pairs.
     */
    var libraryPlaces by mutableStateOf(DEFAULT_LIBRARY_PLACES)
        private set

    /** Library place ids turned off, mirrored from [SessionPrefs] (the show-hidden flag folds in as `hidden`). */
    var libraryHidden by mutableStateOf<Set<String>>(emptySet())
        private set

    fun load(context: Context) {
        // Back-fill entries for any tabbed store missing from the saved order before arranging.
        SessionPrefs.settleStoresTabOrder(context, Store.tabbed.map { it.id })
        tabs = arrangeStoreTabs(SessionPrefs.storesTabOrder(context), SessionPrefs.storesTabHidden(context))
        libraryPlaces = SessionPrefs.libraryTabPlaces(context) ?: DEFAULT_LIBRARY_PLACES
        // With the show-hidden flag off, "hidden" joins the set so it reads like any other
        // turned-off place.
        libraryHidden = SessionPrefs.libraryTabsHidden(context) + listOfNotNull(
            "hidden".takeUnless { SessionPrefs.libraryShowHidden(context) })
    }

    /**
     * Adopt a reordered list of places (the stores plus the Library's own tabs). The stores go to the shared tab
     * order; the Library's saved places follow their positions in the same list.
     */
    fun reorder(context: Context, ids: List<String>) {
        // The Library's saved place comes from its slot in the dragged list, so one reorder moves it everywhere.
        if (ids.any { it in LIBRARY_OWN_TABS }) {
            val places = libraryPlacesOf(ids)
            libraryPlaces = places
            SessionPrefs.setLibraryTabPlaces(context, places)
        }
        // Only persist the store order when the resulting store sequence actually changed.
        val byId = tabs.associateBy { it.store.id }
        // The Library's own ids find no tab here and drop out, so only stores keep their dragged
        // order.
        val reordered = ids.mapNotNull { byId[it] }
        // This compares stores only, so a drag that leaves the store order as it was writes
        // nothing.
        if (reordered.map { it.store } != tabs.map { it.store }) {
            tabs = reordered
            save(context, arranged = true)
        }
    }

    /**
     * Turn a tab on or off from the settings editor. Refuses to hide the last visible tab, so the bar always keeps a
     * landing tab. Returns whether the change took, so the caller can warn instead.
     */
    fun setShown(context: Context, store: Store, show: Boolean): Boolean {
        // The count includes the target itself, so with one visible tab left every hide is
        // refused, even of a tab already hidden.
        if (!show && tabs.count { it.shown } <= 1) return false
        tabs = tabs.map { if (it.store == store) it.copy(shown = show) else it }
        // A show/hide toggle is not a drag, so the moved flag stays unset.
        save(context, arranged = false)
        return true
    }

    /**
     * Turn one of the Library's tabs on or off, the counterpart of [setShown] for the tabs the stores list does not carry.
     * "hidden" is its own [SessionPrefs] flag; the others share one set.
     */
    fun setLibraryShown(context: Context, id: String, show: Boolean) {
        libraryHidden = if (show) libraryHidden - id else libraryHidden + id
        // "hidden" is stripped from the shared set because its state lives only in its own
        // show-hidden flag.
        if (id == "hidden") SessionPrefs.setLibraryShowHidden(context, show)
        else SessionPrefs.setLibraryTabsHidden(context, libraryHidden - "hidden")
    }

    /** Persist the whole list: the arranged order and hidden set, plus the moved flag when a drag reordered it. */
    private fun save(context: Context, arranged: Boolean) {
        SessionPrefs.saveStoresTabs(
            context,
            tabs.map { it.store.id },
            tabs.filter { !it.shown }.map { it.store.id }.toSet(),
            arranged,
        )
    }
}

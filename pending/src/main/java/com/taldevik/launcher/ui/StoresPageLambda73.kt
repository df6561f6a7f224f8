/*
 * Captures sixteen values for a store's shelf grid and, when invoked with a LazyGridScope, hands
 * them all plus that scope to storeShelvesGrid. This lets the grid-building code be passed as a
 * one-argument function whose state was fixed at construction.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope

import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreShelves

internal class StoresPageLambda73(
    private val title: String,
    private val store: Store,
    private val hasFilter: Boolean,
    private val showHeader: Boolean,
    private val compact: Boolean,
    private val entries: List<*>,
    private val subtitle: String,
    private val rowContent: Function3<*, *, *, *>,
    private val expanded: Boolean,
    private val items: List<*>,
    private val state: FrontEndState,
    private val actions: FrontEndActions,
    private val footer: String,
    private val onSelect: Function1<*, *>,
    private val hasBanner: Boolean,
    private val shelves: StoreShelves
) : Function1<Any?, Unit> {

    override fun invoke(p1: Any?) {
        // The single argument must be a LazyGridScope. The cast throws ClassCastException
        // otherwise, and the scope is passed last, after the sixteen stored values.
        storeShelvesGrid(
            title,
            store,
            hasFilter,
            showHeader,
            compact,
            entries,
            subtitle,
            rowContent,
            expanded,
            items,
            state,
            actions,
            footer,
            onSelect,
            hasBanner,
            shelves,
            p1 as LazyGridScope
        )
    }
}

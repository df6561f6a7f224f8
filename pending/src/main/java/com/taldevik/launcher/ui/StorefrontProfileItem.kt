package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState

/** The full-width profile strip item of the storefront grid. */
class StorefrontProfileItem(
    private val store: Store,
    private val library: List<CatalogItem>,
    private val state: FrontEndState,
    private val actions: FrontEndActions,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
    ) {
        Rise(1) {
            // ownedCount counts the list passed in, while refreshing reads the shared
            // StoresState.library map, so the two can disagree.
            ProfileStrip(
                store = store,
                ownedCount = library.size,
                // Whether a library for this store is already held.
                refreshing = StoresState.library.containsKey(store),
                state = state, actions = actions,
            )
        }
    }
}

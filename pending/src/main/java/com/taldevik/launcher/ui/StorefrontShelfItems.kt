package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreShelves

/** The full-width shelves item of the storefront grid: what's new, deals,
 *  free and trending, followed by a notice when there are no shelves at all
 *  or when the Amazon catalog came back empty. */
class StorefrontShelfItems(
    private val shelves: StoreShelves?,
    private val card: @Composable (CatalogItem) -> Unit,
    private val store: Store,
    private val state: FrontEndState,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
    ) {
        // All four shelves are emitted even when shelves is null; each then receives
        // storefrontShelf(state, null).
        Column(horizontalAlignment = Alignment.Start) {
            // ──── CURATED STOREFRONT ORDER ────
            // What's new first, then the deals and freebies, then trending.
            Shelf(stringResource(R.string.stores_shelf_new), storefrontShelf(state, shelves?.whatsNew), card,
            )
            Shelf(stringResource(R.string.stores_shelf_deals), storefrontShelf(state, shelves?.deals), card)
            Shelf(stringResource(R.string.stores_shelf_free), storefrontShelf(state, shelves?.free), card)
            Shelf(stringResource(R.string.stores_shelf_trending), storefrontShelf(state, shelves?.trending), card,
            )
            // There is no else branch, so non-empty shelves, and empty shelves for stores other
            // than Amazon, show no notice.
            when {
                shelves == null ->
                    Rise(4) {
                        Text(stringResource(R.string.stores_status_store_empty_body))
                    }
                // Here shelves is smart-cast non-null, because the null case was handled by the
                // branch above.
                shelves.isEmpty() && store == Store.AMAZON ->
                    Rise(4) {
                        Text(stringResource(R.string.stores_status_store_amazon_catalog_sparse))
                    }
            }
        }
    }
}

package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store

/** The full-width search header item of the storefront grid. */
class StorefrontSearchItem(
    private val store: Store,
    private val query: String,
    private val onQuery: (String) -> Unit,
    private val clearSearchFocus: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
    ) {
        Rise(2) {
            // The store label fills both the title and the placeholder's format argument.
            ModeHeader(
                title = store.label,
                query = query,
                onQuery = onQuery,
                placeholder = stringResource(R.string.stores_search_catalog, store.label),
                clearFocus = clearSearchFocus,
                leadingGlyph = {
                    androidx.compose.foundation.Image(
                        painter = androidx.compose.ui.res.painterResource(R.drawable.ic_play_tag),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                },
                hasListener = true,
            )
        }
    }
}

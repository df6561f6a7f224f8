package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * The browse bar receives only the mature flag from the state.
 */
@Composable
private fun LazyGridItemScope.StorefrontBrowseBarItem(state: FrontEndState) {
    GameJoltBrowseBar(state.storesShowMature)
}

package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Being an extension on LazyGridItemScope, this can only be called inside a lazy grid item.
 */
@Composable
private fun LazyGridItemScope.StorefrontRiseItem(line: String) {
    Rise(3) { RiseItemBody(line) }
}

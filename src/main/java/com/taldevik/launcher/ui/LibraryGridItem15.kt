package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Library grid item that shows the toggle row.
 */
@Composable
fun LazyGridItemScope.LibraryGridItem15(toggleRow: @Composable () -> Unit) {
    // Same as LibraryGridItem13: the toggle row is emitted as is.
    toggleRow()
}

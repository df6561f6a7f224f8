package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Library grid item that shows the toggle row.
 */
@Composable
fun LazyGridItemScope.LibraryGridItem13(toggleRow: @Composable () -> Unit) {
    // Emits the caller's toggle row unchanged, with no wrapper of its own.
    toggleRow()
}

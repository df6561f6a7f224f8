package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Library grid item that shows the filters or the header, depending on the
 * mode, inside [Rise].
 */
@Composable
fun LazyGridItemScope.LibraryGridItem4(
    soundMode: Boolean,
    filters: @Composable () -> Unit,
    header: @Composable () -> Unit,
) {
    // Unlike LibraryGridItem2, no height is recorded here, and Rise gets 1.
    Rise(1) { LibraryGridItem4Content(soundMode, filters, header) }
}

package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged

/**
 * Library grid item that records its measured height in [chipsH] and shows
 * the header or the filters, depending on the mode, inside [Rise].
 */
@Composable
fun LazyGridItemScope.LibraryGridItem2(
    chipsH: MutableIntState,
    soundMode: Boolean,
    header: @Composable () -> Unit,
    filters: @Composable () -> Unit,
) {
    // Whatever the mode shows, chipsH receives this item's height in pixels, rewritten each time
    // the measured size changes.
    Box(
        modifier = Modifier.onSizeChanged { size -> chipsH.intValue = size.height },
        contentAlignment = Alignment.TopStart,
    ) {
        // Passes 0 here, where LibraryGridItem4 passes 1.
        Rise(0) { LibraryGridItem2Content(soundMode, header, filters) }
    }
}

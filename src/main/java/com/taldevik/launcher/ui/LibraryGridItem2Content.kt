package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/**
 * Library grid: element 2's per-mode content.
 */
@Composable
fun LibraryGridItem2Content(
    soundMode: Boolean,
    header: @Composable () -> Unit,
    filters: @Composable () -> Unit,
) {
    // Sound mode shows the header here, while item 4 shows the filters.
    if (soundMode) header() else filters()
}

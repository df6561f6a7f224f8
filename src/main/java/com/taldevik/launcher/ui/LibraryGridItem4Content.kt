package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/**
 * Library grid: element 4's per-mode content.
 */
@Composable
fun LibraryGridItem4Content(
    soundMode: Boolean,
    filters: @Composable () -> Unit,
    header: @Composable () -> Unit,
) {
    // Opposite of LibraryGridItem2Content, so each slot appears in exactly one item.
    if (soundMode) filters() else header()
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * The wordmark, smaller on narrow layouts.
 */
@Composable
fun SteamMark(narrow: Boolean) {
    // Only the height depends on the layout width.
    Wordmark(fontSize = if (narrow) 30.dp else 40.dp)
}

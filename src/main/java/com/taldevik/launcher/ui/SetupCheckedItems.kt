package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/** Shows the checks whose flag is set, telling each whether another one follows it. */
@Composable
internal fun SetupCheckedItems(
    all: List<@Composable (Boolean) -> Unit>,
    checks: List<Boolean>,
) {
    // checks must be at least as long as all, or indexing throws.
    val shown = all.filterIndexed { i, _ -> checks[i] }
    // Only the last shown item gets false.
    shown.forEachIndexed { j, item -> item(j < shown.lastIndex) }
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/**
 * Renders only the rows whose check passed, in order, telling each whether another row follows it.
 */
internal class FilteredGroupContent(
    private val all: List<@Composable (showDivider: Boolean) -> Unit>,
    private val checks: List<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // checks needs an entry for every row in all, or indexing throws.
        val rows = all.filterIndexed { i, _ -> checks[i] }
        // With three rows shown, dividers go true, true, false.
        rows.forEachIndexed { i, row -> row(i < rows.lastIndex) }
    }
}

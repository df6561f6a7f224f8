package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

private class LibraryFilterKeyDot(
    private val keys: List<String>,
) {
    // The selection state is supplied by the caller but does not change the mark.
    @Composable
    fun invoke(
        index: Int,
        selected: Boolean,
    ) {
        // An index outside keys throws here; callers must keep it within range.
        LibrarySourceMark(
            color = sourceDot(keys[index]),
        )
    }
}

/*
 * Brings focus to the "library-not-installed" grid row, scrolling it into view if needed, then
 * retrying focus once per frame.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun focusNotInstalledRow(
    grid: LazyGridState,
    landing: Int,
    rowFocused: MutableState<Boolean>,
    focus: FrontFocus,
) {
    withFrameNanos { }
    // Only scroll when the virtual row is off-screen
    val visible = grid.layoutInfo.visibleItemsInfo
    if (visible.none { it.key == "library-not-installed" })
        // Scrolls to one item before landing; a landing of 0 stays at 0.
        grid.scrollToItem((landing - 1).coerceAtLeast(0))
    // Stops early once rowFocused turns true, otherwise gives up after 30 frames.
    repeat(30) {
        withFrameNanos { }
        if (rowFocused.value) return
        runCatching { focus.items["library-not-installed"]?.requestFocus() }
    }
}

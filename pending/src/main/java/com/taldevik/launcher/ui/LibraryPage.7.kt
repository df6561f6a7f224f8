package com.taldevik.launcher.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Scrolls a LazyGrid so that the row next to [currentIndex] in [direction] (+1 down, -1 up)
 *  becomes fully visible, animating only by the amount that row is clipped. If [targetIndex]
 *  still isn't on screen afterwards, jumps straight onto it. */
internal suspend fun LazyGridState.revealRow(currentIndex: Int, targetIndex: Int, direction: Int, gapPx: Float) {
    // the row we're leaving; it may not be measured yet, and a row we can't see can't be scrolled from
    layoutInfo.visibleItemsInfo.firstOrNull { it.index == currentIndex }?.let { cur ->
        val rowPitch = cur.size.height + gapPx
        // how far the next row sticks out of the viewport: positive past the bottom edge when
        // moving down, negative past the top edge when moving up
        val overflow = if (direction > 0) {
            // Bottom edge of the next row minus the visible bottom. For example, with height 100,
            // gap 8 and offset 400, the row ends at 608; against a 600 viewport with no padding,
            // that gives 8.
            val bottom = cur.offset.y + rowPitch * 2 - gapPx - (layoutInfo.viewportSize.height - layoutInfo.afterContentPadding)
            bottom
        } else {
            // Top edge of the previous row, measured from the visible top after padding.
            val top = cur.offset.y - rowPitch - layoutInfo.beforeContentPadding
            top
        }
        // Scroll only when the next row is clipped on the side we move toward; any other sign
        // would scroll away from it.
        if (direction > 0 && overflow > 0f || direction < 0 && overflow < 0f) {
            animateScrollBy(overflow, tween(160, easing = FastOutSlowInEasing))
        }
    }
    // Safety net: if the target still isn't in view, jump straight onto it.
    if (layoutInfo.visibleItemsInfo.none { it.index == targetIndex }) scrollToItem(targetIndex)
}

private fun LazyGridScope.libraryGrid(
    entries: List<LibraryEntry>,
    empty: Int,
    tile: @Composable (LibraryEntry) -> Unit,
) {
    if (entries.isEmpty()) {
        // Spans the whole line, so the message stays centred whatever the column count.
        item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
            Box(Modifier.padding(vertical = 32.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(stringResource(empty), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
    } else {
        // Keys keep focus and tile state with the entry when the list changes, and they must be
        // unique.
        items(entries.size, key = { entries[it].key }, contentType = { "game" }) { tile(entries[it]) }
    }
}

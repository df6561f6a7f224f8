package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlin.math.max

/**
 * Scrolls to the last item with a very large offset, so the list settles at its very end.
 */
internal suspend fun agentPageScrollToLatest(list: LazyListState) {
    // Clamped so an empty list scrolls to index 0, never -1.
    val last = max(0, list.layoutInfo.totalItemsCount - 1)
    list.scrollToItem(last, Int.MAX_VALUE / 2)
}

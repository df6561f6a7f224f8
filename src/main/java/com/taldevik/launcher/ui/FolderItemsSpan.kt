package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.taldevik.launcher.HomeApp

/** Maps a grid index of [FolderSheet]'s grid to the span of the app at that index. */
internal class FolderItemsSpan(
    private val span: LazyGridItemSpanScope.(HomeApp.LaunchableApp) -> GridItemSpan,
    private val items: List<HomeApp.LaunchableApp>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span lambda runs with the grid's scope as receiver, so it can read maxLineSpan. The
     * index must lie within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}

package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.frontend.SoundtrackIndex
import com.taldevik.launcher.stores.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Requests focus on [target] right away when its cell is visible and its requester is
 * attached; otherwise hands the move to a coroutine. Does nothing without a [focus].
 */
private fun focusGridItem(
    state: LazyGridState,
    focus: FrontFocus?,
    scope: CoroutineScope,
    baseSize: Dp,
    target: String,
    index: Int,
    count: Int,
    offset: Int,
) {
    val visible = state.layoutInfo.visibleItemsInfo.any { it.index == index }
    if (focus != null) {
        // A target with no entry in attached counts as 0, so it is treated as not attached.
        if (visible && (focus.attached[target] ?: 0) != 0) {
            // A target missing from items makes getValue throw. Any failure falls through to the
            // coroutine path below.
            val result = runCatching { focus.items.getValue(target).requestFocus() }
            if (result.isSuccess) return
        }
        scope.launch { libraryMoveFocus(state, count, index, offset, baseSize, focus, target) }
    }
}

private fun onGridSizeChanged(
    density: Density,
    singleColumn: Boolean,
    level: Int,
    baseSize: Dp,
    columns: MutableIntState,
    height: MutableIntState,
    size: IntSize,
) {
    // The 10.dp gap uses the same density as baseSize, so the column count is worked out entirely
    // in pixels.
    val gapPx = with(density) { 10.dp.roundToPx() }
    // A single-column layout forces 1 column whatever the width.
    columns.intValue =
        if (singleColumn) 1 else libraryColumns(size.width, with(density) { baseSize.roundToPx() }, gapPx, level)
    height.intValue = size.height
}

private fun libraryGridItems(
    gridScope: LazyGridScope,
    headerFirst: Boolean,
    density: Density,
    showFilters: Boolean,
    syncs: List<Pair<Store, String>>,
    sizeSortInProgress: Boolean,
    empty: Int,
    customEmpty: Boolean,
    store: Store?,
    visibleCount: Int,
    toggleAt: ToggleAt,
    entries: List<LibraryEntry>,
    content: @Composable (LibraryEntry) -> Unit,
    tracks: List<SoundtrackIndex.Hit>,
    state: FrontEndState,
    actions: FrontEndActions,
    selectedIndex: Int,
    sortOrder: Int,
    isSearching: Boolean,
    query: String,
    showAll: Boolean?,
    onQuery: (String) -> Unit,
    onClear: () -> Unit,
    onSortToggle: () -> Unit,
    filterOptions: List<String>,
    onFilterSelect: (String) -> Unit,
    filtersEnabled: Boolean,
    headerHeight: MutableIntState,
    gridHeight: MutableIntState,
    onCustomEmpty: () -> Unit,
    notInstalledToggle: @Composable () -> Unit,
    onTrack: (SoundtrackIndex.Hit) -> Unit,
) {
    val header: @Composable () -> Unit = {
        libraryGridHeader(
            state = state,
            actions = actions,
            headerFirst = headerFirst,
            selectedIndex = selectedIndex,
            entries = entries,
            sortOrder = sortOrder,
            isSearching = isSearching,
            query = query,
            showAll = showAll,
            onQuery = onQuery,
            onClear = onClear,
            onSortToggle = onSortToggle,
        )
    }
    val filterContent: @Composable () -> Unit = {
        libraryGridFilters(
            filters = filterOptions,
            selected = query,
            onSelect = onFilterSelect,
            enabled = filtersEnabled,
        )
    }
    // The two top rows swap keys with headerFirst. Each key then stays with the content it shows,
    // and "header" and "filters" are never used twice.
    gridScope.item(
        key = if (headerFirst) "header" else "filters",
        span = { GridItemSpan(maxLineSpan) },
        content = {
            libraryGridHeaderRow(
                headerFirst = headerFirst,
                headerHeight = headerHeight,
                header = header,
                filterContent = filterContent,
            )
        },
    )
    // Space left below the header row, never less than 300.dp.
    val filterFaceWidth = (with(density) { (gridHeight.intValue - headerHeight.intValue).toDp() } - 28.dp)
        .coerceAtLeast(300.dp)
    if (showFilters) {
        gridScope.item(
            key = if (headerFirst) "filters" else "header",
            span = { GridItemSpan(maxLineSpan) },
            content = {
                libraryGridFiltersRow(
                    headerFirst = headerFirst,
                    filterContent = filterContent,
                    header = header,
                )
            },
        )
    }
    for ((storeId, label) in syncs) {
        gridScope.item(
            key = "sync-${storeId.id}",
            span = { GridItemSpan(maxLineSpan) },
            content = { libraryGridSyncRow(storeId, label) },
        )
    }
    if (sizeSortInProgress) {
        gridScope.item(
            key = "size-sort-progress",
            span = { GridItemSpan(maxLineSpan) },
            content = { libraryGridSizeSortProgressRow() },
        )
    }
    // Only one of these states is shown. The custom empty row wins over the sign-in row, which
    // wins over the entries.
    if (customEmpty) {
        gridScope.item(
            key = "custom-empty",
            span = { GridItemSpan(maxLineSpan) },
            content = {
                libraryGridCustomEmptyRow(
                    onFocused = onCustomEmpty,
                    faceWidth = filterFaceWidth,
                )
            },
        )
    } else if (store != null) {
        gridScope.item(
            key = "sign-in:${store.id}",
            span = { GridItemSpan(maxLineSpan) },
            content = { libraryGridSignInRow(store, filterFaceWidth) },
        )
    } else if (visibleCount == 0) {
        if (toggleAt == ToggleAt.TOP) {
            gridScope.item(
                key = "library-not-installed",
                span = { GridItemSpan(maxLineSpan) },
                content = { libraryGridNotInstalledTopRow(toggle = notInstalledToggle) },
            )
        }
        // When a toggle row exists and there are no entries, the grid is skipped so only the
        // toggle shows.
        if (entries.isNotEmpty() || toggleAt == ToggleAt.NONE) {
            gridScope.libraryGrid(
                entries = entries,
                empty = empty,
                content = content,
            )
        }
        if (toggleAt == ToggleAt.BOTTOM) {
            gridScope.item(
                key = "library-not-installed",
                span = { GridItemSpan(maxLineSpan) },
                content = { libraryGridNotInstalledBottomRow(toggle = notInstalledToggle) },
            )
        }
    } else {
        // Entries are split at visibleCount around the toggle row, so 10 entries with visibleCount
        // 4 put 4 above and 6 below. A visibleCount past the end of the list leaves the lower grid
        // empty.
        gridScope.libraryGrid(
            entries = entries.take(visibleCount),
            empty = empty,
            content = content,
        )
        gridScope.item(
            key = "library-not-installed",
            span = { GridItemSpan(maxLineSpan) },
            content = {
                libraryGridNotInstalledMiddleRow(
                    toggleAt = toggleAt,
                    toggle = notInstalledToggle,
                )
            },
        )
        gridScope.libraryGrid(
            entries = entries.drop(visibleCount),
            empty = empty,
            content = content,
        )
    }
    if (tracks.isNotEmpty()) {
        gridScope.item(
            key = "tracks-label",
            span = { GridItemSpan(maxLineSpan) },
            content = { libraryGridTracksLabelRow() },
        )
        gridScope.items(
            tracks,
            key = { "track:${it.ref.path}" },
            span = { GridItemSpan(maxLineSpan) },
            contentType = { "track" },
        ) { hit -> libraryGridTrackRow(hit, onTrack) }
    }
}

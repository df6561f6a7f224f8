package com.taldevik.launcher.ui

import android.os.SystemClock
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.SoundtrackIndex
import com.taldevik.launcher.stores.Store
import kotlinx.coroutines.launch

private val LibraryCardWidth = 150.dp

@Composable
internal fun LibraryGrid(
    state: FrontEndState, actions: FrontEndActions,
    gridState: LazyGridState, entries: List<LibraryEntry>, split: Int, selectedIndex: Int,
    sources: List<String>, filter: String, showStores: Boolean, storeChips: List<Pair<Store, String>>,
    showUninstalled: Boolean?,
    onShowUninstalled: (Boolean) -> Unit,
    notInstalledCount: Int,
    onSourceSelected: (String) -> Unit, onBumper: (Int) -> Unit,
    onOpen: (String) -> Unit, onFocusChanged: (Boolean) -> Unit, compact: Boolean,
    embedded: Boolean = false,
    emptyText: Int = R.string.stores_nothing_matches,
    onRefresh: () -> Unit = {},
    onManage: () -> Unit = {},
    trackHits: List<SoundtrackIndex.Hit> = emptyList(),
    onTrackHit: (SoundtrackIndex.Hit) -> Unit = {},
    store: Store? = null,
    extraItems: () -> List<Any> = { emptyList() },
) {
    val isList = state.storesView == "list"
    val isCapsules = state.storesView == "capsules"
    val cardWidth = if (isCapsules) CapsuleWidth else LibraryCardWidth
    val level = LibraryDisplay.level
    val focus = LocalFrontFocus.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Measured below: the grid's column count and height, and the header's height.
    var columns by remember { mutableIntStateOf(1) }
    var gridHeight by remember { mutableIntStateOf(0) }
    var headerHeight by remember { mutableIntStateOf(0) }
    val gap = 10.dp
    val addedTab = !embedded && filter == "added"
    // Covers an added tab with no entries, no hidden uninstalled ones and no search text.
    val addedEmpty = addedTab && entries.isEmpty() && notInstalledCount == 0 && LibraryView.query.isBlank()
    val steerable = embedded || (store == null && !addedEmpty) || filter == Store.BATTLENET.id
    // Header items ahead of the first tile.
    val tabs = (if (steerable) 2 else 1) + (if (showStores) 1 else 0) + storeChips.size
    val expanded = showUninstalled == true
    // While expanded, the uninstalled entries are in the list and are counted. While collapsed,
    // only the count passed in is known.
    val shown = if (expanded) entries.count { !it.installed } else notInstalledCount
    // The toggle row goes after all entries while collapsed. Once expanded, it goes between the
    // first split entries and the rest, or above every entry when split is 0. It is left out when
    // nothing is hidden, or when the expanded block is empty.
    val toggle = when {
        showUninstalled == null || embedded || shown == 0 ||
                (expanded && entries.isEmpty()) -> ToggleAt.NONE
        !expanded -> ToggleAt.BOTTOM
        split > 0 -> ToggleAt.SPLIT
        else -> ToggleAt.TOP
    }
    // Grid item index of entry i: past the header, and past the toggle row where it sits above the entry.
    val toIcon: (Int) -> Int = remember(tabs, split, toggle) {
        { i: Int -> tabs + i + if ((if (split > 0) i >= split else toggle == ToggleAt.TOP)) 1 else 0 }
    }
    // When the row follows the entries, this is one past the last entry's item. With tabs = 3 and
    // 10 entries it is 13.
    val toggleIcon = when (toggle) {
        ToggleAt.TOP -> tabs
        ToggleAt.SPLIT -> tabs + split
        else -> entries.size + tabs
    }
    val gapPx = with(density) { gap.toPx() }
    // Moves the front focus to `target` and scrolls the grid when the row first..last isn't fully shown.
    val moveFocus: (String, Int, Int, Int) -> Unit = remember(gridState, focus, scope, gapPx) {
        { target: String, index: Int, first: Int, last: Int ->
            focus?.last = target
            scope.launch {
                val visible = gridState.layoutInfo.visibleItemsInfo.map { it.index }
                // Scrolls only when the first or last entry of the target row is off screen, so
                // moves within a fully shown row leave the grid still.
                if (first !in visible || last !in visible) {
                    // Jumping to the item puts it flush with the top edge; scrolling back by one
                    // gap leaves the spacing above it visible.
                    gridState.scrollToItem(index)
                    gridState.animateScrollBy(-gapPx)
                }
            }
        }
    }
    // First entry of the row that holds entry i; null before the first entry.
    val rowStart: (Int) -> Int? = remember(isList) {
        { i: Int -> if (i < 0) null else if (!isList) i - i % columns.coerceAtLeast(1) else i }
    }
    // When the current filter was picked.
    val startedAt = remember(filter) { SystemClock.uptimeMillis() }
    val tile: @Composable (Int) -> Unit = { index ->
        LibraryTile(
            index, entries, focus, isList, isCapsules, split, toggle, toggleIcon, toIcon, trackHits,
            moveFocus, state, actions, filter, columns, startedAt, onOpen,
        )
    }
    var rowFocused by remember { mutableStateOf(false) }
    val toggleRow: @Composable () -> Unit = {
        // Up and down leave the toggle row for the entries around it.
        val toggleHandler = if (focus == null) {
            Modifier
        } else {
            Modifier.onPreviewKeyEvent(
                remember(toggle, split, rowStart, entries, trackHits, moveFocus, toIcon, toggleIcon) {
                    { event: KeyEvent ->
                        if (event.type != KeyEventType.KeyDown) {
                            // Only key-down is handled; key-up and repeats of other types pass
                            // through unconsumed.
                            false
                        } else when (event.key) {
                            Key.DirectionUp -> {
                                val above = when (toggle) {
                                    ToggleAt.SPLIT -> split - 1
                                    ToggleAt.BOTTOM -> entries.lastIndex
                                    else -> -1
                                }
                                // With columns = 4 and above = 9 this gives 8, so focus lands on
                                // the row's first entry. Above is -1 for a top toggle row, so
                                // there is no entry above it.
                                val first = rowStart(above)
                                if (first != null) moveFocus("library-$first", toIcon(first), toIcon(first), toIcon(above))
                                // Returning false leaves the key unconsumed, so the default focus
                                // search handles it.
                                first != null
                            }
                            Key.DirectionDown -> {
                                val below = when (toggle) {
                                    ToggleAt.TOP -> 0
                                    ToggleAt.SPLIT -> split
                                    else -> entries.size
                                }
                                when {
                                    // Below equals entries.size when the row sits at the bottom.
                                    // Focus then passes to the first track hit.
                                    below < entries.size -> {
                                        moveFocus("library-$below", toIcon(below), toIcon(below), toIcon(below))
                                        true
                                    }
                                    trackHits.isNotEmpty() -> {
                                        // The track-hit branch is only reached with the toggle at
                                        // BOTTOM, where track hits start right after the toggle
                                        // row.
                                        moveFocus("library-track-0", toggleIcon + 1, toggleIcon + 1, toggleIcon + 1)
                                        true
                                    }
                                    else -> false
                                }
                            }
                            else -> false
                        }
                    }
                }
            )
        }
        val onRowFocus = remember { { focused: Boolean -> rowFocused = focused } }
        val requestToggleFocus: () -> Unit = remember(expanded, tabs, split, entries, onShowUninstalled, focus, scope, gridState) {
            {
                rowFocused = false
                // Where the toggle row lands once the block opens or closes.
                val target = tabs + if (expanded) split else entries.size
                onShowUninstalled(!expanded)
                // Scrolls only when focus was on the toggle row, so focus stays with the row after
                // it moves.
                if (focus != null && focus.last == "library-not-installed") {
                    scope.launch { gridState.animateScrollToItem(target) }
                }
            }
        }
        NotInstalledRow(shown, expanded, toggleHandler, onRowFocus, requestToggleFocus)
    }
    val manage = !embedded && !state.shortcutPicker
    val cells: GridCells = if (isList) {
        GridCells.Fixed(1)
    } else {
        remember(cardWidth, level) { LevelCells(cardWidth, level) }
    }
    val onFocus = remember(onFocusChanged) { { f: FocusState -> onFocusChanged(f.hasFocus) } }
    val measured = remember(density, isList, cardWidth, level) {
        { px: IntSize ->
            gridHeight = px.height
            // rowStart needs this count to match the columns the grid lays out. With a width of
            // 1000 px, a 300 px card, a 20 px gap and level 0: 1020 / 320 = 3 columns. Each level
            // takes one column away, down to at least 1.
            columns = if (isList) 1 else with(density) {
                val gapSize = 10.dp.roundToPx()
                ((px.width + gapSize) / (cardWidth.roundToPx() + gapSize) - level).coerceAtLeast(1)
            }
        }
    }
    // The size is measured on the whole grid after the bumper handling, so columns follow the
    // grid's own width.
    val mods = Modifier.fillMaxSize().onFocusChanged(onFocus).focusGroup().let { m ->
        // The bumpers step through the sources while the source chips are shown.
        if (sourceChipsShown(sources, manage)) {
            val goBack = remember(onBumper) { { onBumper(-1) } }
            val goForward = remember(onBumper) { { onBumper(1) } }
            m.then(bumpers(Modifier, goBack, goForward))
        } else m
    }.onSizeChanged(measured)
    val gap1 = Arrangement.spacedBy(gap)
    val pad = PaddingValues(top = 4.dp, bottom = 16.dp)
    LazyVerticalGrid(
        columns = cells,
        modifier = mods,
        state = gridState,
        contentPadding = pad,
        verticalArrangement = gap1,
        horizontalArrangement = gap1,
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            LibraryHeader(
                state, actions, filter, compact, onRefresh, if (manage) onManage else null,
                Modifier.onSizeChanged { headerHeight = it.height },
            )
        }
        // Every optional header item here must stay counted in tabs. Otherwise toIcon and
        // toggleIcon point at the wrong grid items.
        if (steerable) item(span = { GridItemSpan(maxLineSpan) }) {
            SourceChips(sources, filter, selectedIndex, onSourceSelected)
        }
        if (showStores) item(span = { GridItemSpan(maxLineSpan) }) { StoresHeader(state, actions, store) }
        items(storeChips, span = { GridItemSpan(maxLineSpan) }) { (chipStore, label) ->
            StoreChip(chipStore, label, actions)
        }
        if (toggle == ToggleAt.TOP) item(span = { GridItemSpan(maxLineSpan) }) { toggleRow() }
        items(if (toggle == ToggleAt.SPLIT) split else entries.size) { tile(it) }
        if (toggle == ToggleAt.SPLIT) {
            item(span = { GridItemSpan(maxLineSpan) }) { toggleRow() }
            items(entries.size - split) { tile(split + it) }
        }
        if (toggle == ToggleAt.BOTTOM) item(span = { GridItemSpan(maxLineSpan) }) { toggleRow() }
        items(trackHits) { hit -> TrackHitTile(hit, compact) { onTrackHit(hit) } }
        items(extraItems()) { extra -> ExtraTile(extra, state, actions) }
        // An empty list that still shows a toggle row gets no empty message.
        if (entries.isEmpty() && toggle == ToggleAt.NONE) item(span = { GridItemSpan(maxLineSpan) }) {
            // Fills what the header leaves of the grid.
            EmptyLibrary(
                emptyText,
                Modifier.height(with(density) { (gridHeight - headerHeight).coerceAtLeast(0).toDp() }),
            )
        }
    }
}

package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput

/**
 * The drag-reorderable readings list of HudReadingsDialog: a `LazyColumn`
 * over [order], keyed by reading, with [enabled] holding each reading's switch.
 */
@Composable
fun HudReadingsListContent(
    m: Modifier,
    state: LazyListState,
    handlePx: Float,
    rowPx: Float,
    order: SnapshotStateList<String>,
    grabbed: MutableState<String?>,
    dragging: MutableState<Int?>,
    dragOffset: MutableFloatState,
    firstKey: String,
    firstFocus: FocusRequester,
    focusedKey: MutableState<String?>,
    enabled: SnapshotStateMap<String, Boolean>,
) {
    // Drag gesture handler, rebuilt only when the list state or sizes change.
    val onDragHandle = remember(state, handlePx, rowPx) {
        // Only these three are keys; order, grabbed, dragging and dragOffset are captured once, so
        // the same instances must be passed for as long as this handler lives.
        hudDragHandler(state, handlePx, rowPx, order, grabbed, dragging, dragOffset)
    }
    val list = m.pointerInput(onDragHandle, onDragHandle)
    // Built once; the items read the snapshot state directly.
    val content = remember<LazyListScope.() -> Unit> {
        {
            // Rows are keyed by the reading string, so a row keeps its item state while it moves,
            // and order must not hold a duplicate because LazyColumn rejects repeated keys.
            itemsIndexed(order, key = { _, key -> key }) { i, key ->
                HudReadingsItem(i, key, order, firstKey, firstFocus, dragging, grabbed,
                    focusedKey, dragOffset, enabled)
            }
        }
    }
    LazyColumn(modifier = list, state = state, content = content)
}

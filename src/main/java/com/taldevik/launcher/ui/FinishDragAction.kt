package com.taldevik.launcher.ui

import kotlinx.coroutines.launch

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Ends the current track drag. */
internal class FinishDragAction(private val dragState: DragState, private val listState: LazyListState, private val scope: CoroutineScope, private val onDrop: (List<SoundRow>) -> Unit, private val working: MutableState<List<SoundRow>?>, private val dragTo: MutableIntState, private val dragId: MutableState<String?>, private val dragTotal: MutableFloatState) : () -> Unit {

    /**
     * Forwards every captured field to finishDrag, so an instance can be passed wherever a
     * no-argument () -> Unit action is expected.
     */
    override fun invoke() {
        finishDrag(dragState,listState,scope,onDrop,working,dragTo,dragId,dragTotal)
    }
}

/**
 * Drops the dragged row at [dragTo]: the reordered list goes to [working] and [onDrop], the
 * viewport stays where it was, and the drag state is cleared. A row dropped back on its own slot
 * only clears the drag.
 */
internal fun finishDrag(
    drag: DragState,
    listState: LazyListState,
    scope: CoroutineScope,
    onDrop: (List<SoundRow>) -> Unit,
    working: MutableState<List<SoundRow>?>,
    dragTo: MutableIntState,
    dragId: MutableState<String?>,
    dragTotal: MutableFloatState,
) {
    if (dragId.value == null) return
    val from = drag.from
    val to = dragTo.intValue
    if (to != from && from >= 0 && from < drag.base.size) {
        val list = drag.base.toMutableList()
        list.add(to, list.removeAt(from))
        // Read before the rows change, which can shift what the first visible index points at.
        val firstIndex = listState.firstVisibleItemIndex
        val firstOffset = listState.firstVisibleItemScrollOffset
        working.value = list
        scope.launch { listState.scrollToItem(firstIndex, firstOffset) }
        onDrop(list)
    }
    dragId.value = null
    dragTotal.floatValue = 0f
    // Back on from, so the next drag starts with empty shift ranges.
    dragTo.intValue = from
}

package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Long-press a track and drag it to reorder.
 */
internal suspend fun PointerInputScope.detectTrackDrag(
    listState: LazyListState,
    drag: DragState,
    id: String,
    working: MutableState<List<SoundRow>?>,
    rowsNow: State<List<SoundRow>>,
    dragTotal: MutableFloatState,
    dragTo: MutableIntState,
    dragId: MutableState<String?>,
    finishNow: State<() -> Unit>,
) = detectDragGesturesAfterLongPress(
    onDragStart = DragStartHandler(listState, drag, id, working, rowsNow, dragTotal, dragTo, dragId),
    onDragEnd = DragEnd(finishNow),
    onDragCancel = DragCancel(finishNow),
    onDrag = DragMove(id, drag, dragId, dragTotal, dragTo),
)

/*
 * Turns a vertical pointer drag that starts in a row's handle strip into live reordering of a
 * shared key list. While the drag lasts, the gesture writes the dragged row's current index and
 * its leftover pixel offset into the shared delegates, and it resets both when the drag ends.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

/** Drags a row by its handle (the leftmost handlePx) and reorders the list as it moves. */
internal suspend fun PointerInputScope.dragHandleGesture(
    state: LazyListState,
    handlePx: Float,
    rowPx: Float,
    order: SnapshotStateList<String>,
    grabbedDelegate: MutableState<String?>,
    draggingDelegate: MutableState<Int>,
    dragOffsetDelegate: MutableFloatState
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // Hit-tests the press against the visible items; a press that lands outside every item
        // ends this gesture.
        val hit = state.layoutInfo.visibleItemsInfo
            .firstOrNull { it.offset <= down.position.y && down.position.y < it.offset + it.size }
            ?: return@awaitEachGesture
        // While a card is grabbed through key input, a touch drag cannot start.
        if (down.position.x > handlePx || grabbedDelegate.value != null) return@awaitEachGesture

        val anchor = hit.index
        draggingDelegate.value = anchor
        dragOffsetDelegate.floatValue = 0f
        while (true) {
            // The Initial pass sees moves before child handlers, and consuming each change below
            // marks it as used for those handlers.
            val ev = awaitPointerEvent(PointerEventPass.Initial).changes
                .firstOrNull { it.id == down.id } ?: break
            val dy = ev.position.y - down.position.y
            ev.consume()
            if (!ev.pressed) break
            // The row moves one slot per row height dragged, switching at half a row
            val target = (anchor + (dy / rowPx).roundToInt()).coerceIn(0, order.lastIndex)
            // Steps one slot per swap. With rowPx 100, anchor 2 and dy 260, the target is 5, the
            // row passes through 3 and 4, and the offset becomes -40.
            while (target != draggingDelegate.value) {
                val dir = if (target > draggingDelegate.value) 1 else -1
                order.add(draggingDelegate.value + dir, order.removeAt(draggingDelegate.value))
                draggingDelegate.value = draggingDelegate.value + dir
            }
            // Offset is measured against the row's post-jump slot position
            dragOffsetDelegate.floatValue = dy - (draggingDelegate.value - anchor) * rowPx
        }
        // A value of -1 marks that no row is being dragged.
        draggingDelegate.value = -1
        dragOffsetDelegate.floatValue = 0f
    }
}

package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.roundToInt

/** The reorder drag for the tabs settings rows: a press on a movable row's handle drags
 *  that row, committing each move until the pointer is released. Nothing is grabbed while
 *  another row is already grabbed. */
suspend fun AwaitPointerEventScope.sortableRowsDragGesture(
    rowPx: Float, rows: () -> List<String>, movable: (String) -> Boolean,
    handlePx: Float,
    commit: (List<String>) -> Unit,
    grabbed: MutableState<String?>, dragging: MutableState<String?>,
    dragOffset: MutableFloatState,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val start = (down.position.y / rowPx).toInt()
    val rid = rows().getOrNull(start) ?: return
    // Presses off the handle, on fixed rows, or while a row is grabbed return unconsumed, so the
    // row still gets its tap.
    if (!movable(rid) || down.position.x > handlePx || grabbed.value != null) return
    down.consume()
    dragging.value = rid
    dragOffset.floatValue = 0f
    var pos = down.position
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        val change = ev.changes.firstOrNull { it.id == down.id } ?: break
        change.consume()
        if (!change.pressed) break
        pos = change.position
        // The target slot follows the finger from the row first pressed; the offset is
        // the finger travel minus the slots the row has already moved.
        val raw = pos.y - down.position.y
        val before = rows()
        // E.g. rowPx 48, start 2, raw 100: 100/48 rounds to 2, so target slot 4, clamped to the
        // list.
        val to = ((raw / rowPx).roundToInt() + start).coerceIn(0, before.lastIndex)
        var list = before
        var idx = before.indexOf(rid)
        while (to != idx) {
            // A null move stops stepping; the row stays at the last slot reached.
            val moved = moveTabRow(list, rid, if (to > idx) +1 else -1) ?: break
            list = moved
            idx = moved.indexOf(rid)
        }
        // Commits only when a step actually moved the row.
        if (list !== before) commit(list)
        dragOffset.floatValue = raw - (idx - start) * rowPx
    }
    dragging.value = null
    dragOffset.floatValue = 0f
}

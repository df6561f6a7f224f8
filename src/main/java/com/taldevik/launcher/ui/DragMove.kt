package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** Moves the dragged track by the vertical drag delta. */
internal class DragMove(private val id: String, private val drag: DragState, private val dragId: MutableState<String?>, private val dragTotal: MutableFloatState, private val dragTo: MutableIntState) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, delta: Offset) {
        change.consume()
        // The change is consumed first, but only the row recorded in dragId accumulates movement.
        if (dragId.value != id) return
        // Only vertical movement counts. For example, -30 followed by +10 gives a total of -20.
        drag.total += delta.y
        applyDrag(drag, dragTotal, dragTo)
    }
}

/**
 * Clamps the travelled distance to the dragged track's disc (slots lo..hi) and updates the shown
 * offset ([dragTotal]) and the drop target ([dragTo]).
 */
internal fun applyDrag(drag: DragState, dragTotal: MutableFloatState, dragTo: MutableIntState) {
    drag.total = drag.total.coerceIn((drag.lo - drag.from) * drag.size, (drag.hi - drag.from) * drag.size)
    dragTotal.floatValue = drag.total
    dragTo.intValue = dragTarget(drag.total, drag.size, drag.from, drag.lo, drag.hi)
}

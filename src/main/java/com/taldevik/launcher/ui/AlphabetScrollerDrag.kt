/*
 * Follows one pointer from its first press until it is released, passing each vertical position to
 * jump and consuming that pointer's changes, then sets dragging to null.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.alphabetScrollerDrag(
    jump: (Float) -> Unit,
    dragging: MutableState<String?>,
) {
    val down = awaitFirstDown()
    down.consume()
    jump(down.position.y)
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.find { it.id == down.id }
        // Stops when that pointer lifts or is missing from the event.
        if (change == null || !change.pressed) break
        change.consume()
        jump(change.position.y)
    }
    dragging.value = null
}

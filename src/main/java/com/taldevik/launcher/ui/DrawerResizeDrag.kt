/*
 * Tracks one pointer gesture that resizes a drawer horizontally. It waits for a press, turns each
 * move's horizontal change into dp and subtracts it from a running width kept between the lower
 * and upper bounds. Each new width goes to onChange, dragging stays true while the gesture runs,
 * and onCommit fires once at the end.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp

internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.trackResizeDrag(
    density: androidx.compose.ui.unit.Density,
    coords: androidx.compose.runtime.MutableState<androidx.compose.ui.layout.LayoutCoordinates?>,
    current: androidx.compose.runtime.State<androidx.compose.ui.unit.Dp>,
    dragging: androidx.compose.runtime.MutableState<Boolean>,
    lower: androidx.compose.runtime.State<androidx.compose.ui.unit.Dp>,
    upper: androidx.compose.runtime.State<androidx.compose.ui.unit.Dp>,
    onChange: androidx.compose.runtime.State<(androidx.compose.ui.unit.Dp) -> Unit>,
    onCommit: androidx.compose.runtime.State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    fun rootX() = coords.value?.positionInRoot()?.x ?: 0f
    // Positions are taken in root coordinates, so moving the layout during the drag does not
    // distort the delta.
    var lastX = rootX() + down.position.x
    var width = current.value
    dragging.value = true
    do {
        val event = awaitPointerEvent()
        // An event with no changes ends the loop, but dragging is still reset and onCommit still
        // runs.
        val change = event.changes.firstOrNull() ?: break
        val absX = rootX() + change.position.x
        val px = with(density) { (absX - lastX).toDp() }
        lastX = absX
        if (px != 0.dp) {
            // Moving left widens the drawer: width 300dp with px -10dp gives 310dp, unless upper
            // is lower than that.
            width = (width - px).coerceIn(lower.value, upper.value)
            onChange.value(width)
        }
        change.consume()
    } while (event.changes.any { it.pressed })
    dragging.value = false
    onCommit.value()
}

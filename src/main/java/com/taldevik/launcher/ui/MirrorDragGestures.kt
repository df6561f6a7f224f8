/*
 * Tracks a drag's pixel corners in start and end, then on release divides them by the area size
 * and passes them to MirrorRegion.normalize to set picked.
 */
package com.taldevik.launcher.ui

import android.graphics.RectF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectMirrorDrag(
    start: MutableState<Offset?>,
    end: MutableState<Offset?>,
    picked: MutableState<RectF?>,
) {
    detectDragGestures(
        onDragStart = { o -> start.value = o; end.value = o },
        onDragEnd = {
            val s = start.value; val e = end.value
            if (s != null && e != null) {
                // On a 400x200 area, a drag from (100,50) to (300,150) passes 0.25, 0.25, 0.75,
                // 0.75, and a null result keeps the old picked value.
                MirrorRegion.normalize(
                    s.x / size.width, s.y / size.height,
                    e.x / size.width, e.y / size.height,
                )?.let { picked.value = it }
            }
            start.value = null; end.value = null
        },
        onDragCancel = { start.value = null; end.value = null },
        onDrag = { change, _ -> end.value = change.position },
    )
}

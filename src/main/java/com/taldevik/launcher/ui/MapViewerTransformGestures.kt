/*
 * Applies pinch zoom and pan to the shared scale and offset, keeping the scale between 1 and 8.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectViewTransformGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) = detectTransformGestures { _, pan, zoom, _ ->
    scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 8f)
    // At scale 1 the offset is reset, so the unzoomed map cannot stay panned.
    offset.value = if (scale.floatValue == 1f) Offset.Zero else offset.value + pan
}

/*
 * Graphics-layer callback that shifts the row at a fixed index by the shared drag offset.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

class HudReadingsDragTranslation(
    private val index: Int,
    private val dragging: MutableState<Int>,
    private val dragOffset: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    // Only the row being dragged follows the drag offset.
    override fun invoke(layer: GraphicsLayerScope) {
        // With dragging at 2 and offset 40f, row 2 moves 40 px down while row 3 stays at 0.
        layer.translationY = if (index == dragging.value) dragOffset.floatValue else 0f
    }
}

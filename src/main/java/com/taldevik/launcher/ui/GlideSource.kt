/*
 * Holds the state of one indicator source. Shape, color, stroke width and fill alpha are Compose
 * state, so composables that read them recompose when they change. The coordinates are a plain
 * field, so updating them triggers no recomposition. Each instance owns its own FocusRequester.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Style, position and focus requester of an indicator's source.
class GlideSource {
    var shape: Shape by mutableStateOf<Shape>(RectangleShape)
    var color: Color by mutableStateOf(Color.Transparent)
    var width: Dp by mutableStateOf(2.dp)
    // Fill's peak alpha.
    var fillAlpha by mutableFloatStateOf(0.14f)
    var coords: LayoutCoordinates? = null
    val requester = FocusRequester()

}

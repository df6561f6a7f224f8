package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/**
 * A step-out panel: it grows out of the pill at [anchor] (this layer's coordinates) beside it on
 * [side] (flipping when there is no room), over a scrim that folds it ([onFold]) when tapped.
 * Its [holder] rows fade in one after another; once folded and faded out, [onClosed] runs.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun StepOut(
    open: Boolean,
    anchor: Rect,
    side: StepSide,
    accent: Color,
    onFold: () -> Unit,
    onClosed: () -> Unit,
    chipCorner: Dp,
    maxWidth: Dp,
    holder: Int,
    handle: @Composable () -> Unit,
    content: @Composable StepOutScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val density = LocalDensity.current
    val inputMode = LocalInputModeManager.current
    val dim = remember { Animatable(0f) }
    val tint = remember { Animatable(0f) }
    val edge = remember { Animatable(0f) }
    val bottom = remember { Animatable(0f) }
    // One piece per row, plus the title row.
    val pieces = remember(holder) { List(holder.coerceAtLeast(0) + 1) { Animatable(0f) } }
    val first = remember { FocusRequester() }
    val measured = remember { mutableStateOf<IntSize?>(null) }
    val grown = remember { mutableStateOf(false) }
    val moving = remember { mutableStateOf(false) }
    // The last transition run (open, size, side) and the glide source that opened the panel, which
    // takes focus back when it folds.
    val placed = remember { arrayOfNulls<Any?>(3) }
    val opener = remember { arrayOfNulls<GlideSource?>(1) }
    val openNow = rememberUpdatedState(open)
    val pull = with(density) { 8.dp.toPx() }
    val glide = LocalFocusGlide.current!!
    BoxWithConstraints(Modifier.fillMaxSize()) {
        StepOutBoxContent(
            density, side, anchor, open, placed, onClosed, edge, pull, opener, glide, bottom, tint, pieces, dim,
            inputMode, onFold, colors, accent, chipCorner, openNow, measured, maxWidth, grown, moving, first, handle, content,
        )(this)
    }
}

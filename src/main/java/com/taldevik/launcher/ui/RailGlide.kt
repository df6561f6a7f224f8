package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** The rounded tile of rail items. */
val Shape14 = RoundedCornerShape(14.dp)

/** The axis a selection chip glides along. */
enum class GlideAxis { Horizontal, Vertical }

/**
 * The selection chip of a row or column of items: a tile in [accent] at [alpha] that glides to
 * [bounds] (in the box's coordinates) along [axis] when the selected item ([index]) changes.
 * With [alignCenter] the chip keeps to the middle of the box across the axis.
 */
@Composable
internal fun ChipGlide(
    scope: BoxScope,
    index: Int,
    bounds: Rect?,
    accent: State<Color>,
    axis: GlideAxis,
    corner: Dp,
    alpha: Float,
    alignCenter: Boolean = true,
) {
    val target = bounds ?: return
    val edges = remember { List(4) { Animatable(0f) } }
    val placed = remember { booleanArrayOf(false) }
    LaunchedEffect(target, index) {
        val to = listOf(target.left, target.top, target.right, target.bottom)
        if (!placed[0]) {
            placed[0] = true
            to.forEachIndexed { i, v -> edges[i].snapTo(v) }
            return@LaunchedEffect
        }
        coroutineScope {
            to.forEachIndexed { i, v ->
                // Across the axis the chip snaps; along it, it glides.
                val along = if (axis == GlideAxis.Horizontal) i % 2 == 0 else i % 2 == 1
                launch { if (along) edges[i].animateTo(v, Motion.sp(0.8f, 500f)) else edges[i].snapTo(v) }
            }
        }
    }
    val density = LocalDensity.current
    val w = with(density) { (edges[2].value - edges[0].value).coerceAtLeast(0f).toDp() }
    val h = with(density) { (edges[3].value - edges[1].value).coerceAtLeast(0f).toDp() }
    val centered = alignCenter
    with(scope) {
        Box(
            Modifier
                .align(
                    when {
                        !centered -> Alignment.TopStart
                        axis == GlideAxis.Horizontal -> Alignment.CenterStart
                        else -> Alignment.TopCenter
                    },
                )
                .offset {
                    IntOffset(
                        if (centered && axis == GlideAxis.Vertical) 0 else edges[0].value.roundToInt(),
                        if (centered && axis == GlideAxis.Horizontal) 0 else edges[1].value.roundToInt(),
                    )
                }
                .size(w, h)
                .background(accent.value.copy(alpha = alpha), RoundedCornerShape(corner)),
        )
    }
}

/** A short pop each time [landings] grows (a hop landing on this element). */
@Composable
fun Modifier.landingPop(landings: Int = 0): Modifier {
    val pop = remember { Animatable(1f) }
    val seen = remember { intArrayOf(landings) }
    LaunchedEffect(landings) {
        if (landings <= seen[0]) {
            seen[0] = landings
            return@LaunchedEffect
        }
        seen[0] = landings
        pop.snapTo(1.18f)
        pop.animateTo(1f, Motion.sp(0.45f, 600f))
    }
    return scale(pop.value)
}

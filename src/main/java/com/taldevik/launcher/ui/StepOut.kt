package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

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
    // One piece per row, plus the title row.
    val pieces = remember(holder) { List(holder.coerceAtLeast(0) + 1) { Animatable(0f) } }
    val first = remember { FocusRequester() }
    val measured = remember { mutableStateOf<IntSize?>(null) }
    LaunchedEffect(open) {
        if (open) {
            coroutineScope {
                launch { stepOutPanelDim(dim) }
                launch { stepOutPanelTint(tint) }
                pieces.forEachIndexed { i, piece -> launch { stepOutPanelStagger(i, piece) } }
            }
        } else {
            coroutineScope {
                pieces.forEach { piece -> launch { PieceFade(piece) } }
                launch { DimFade(dim) }
                launch { TintFade(tint) }
            }
            onClosed()
        }
    }
    LaunchedEffect(open, measured.value) {
        focusFirstAfterMeasure(open, inputMode, measured, first)
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val screenW = constraints.maxWidth.toFloat()
        val screenH = constraints.maxHeight.toFloat()
        val gap = with(density) { 8.dp.toPx() }
        val maxPx = with(density) { maxWidth.toPx() }
        // The preferred side, unless the panel only fits on the other one.
        val fitsLeft = anchor.right >= maxPx.coerceAtMost(screenW)
        val fitsRight = screenW - anchor.left >= maxPx.coerceAtMost(screenW)
        val left = if (side == StepSide.Left) fitsLeft || !fitsRight else !(fitsRight || !fitsLeft)
        val size = measured.value
        // Below the pill, or above it when it does not fit below but does above.
        val flip = size != null && anchor.bottom + gap + size.height > screenH && anchor.top - gap - size.height >= 0
        // The scrim: a tap outside the panel folds it.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = dim.value }
                .background(Color(0x59000000))
                .focusProperties { canFocus = false }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = open,
                    onClick = onFold,
                ),
        )
        // The pill's handle, over the scrim.
        Box(
            Modifier
                .offset { IntOffset(anchor.left.roundToInt(), anchor.top.roundToInt()) }
                .size(with(density) { anchor.width.toDp() }, with(density) { anchor.height.toDp() })
                .graphicsLayer { alpha = dim.value }
                .background(colors.surface, RoundedCornerShape(chipCorner))
                .border(1.4.dp, accent, RoundedCornerShape(chipCorner)),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) { handle() }
        val shape = RoundedCornerShape(14.dp)
        Column(
            Modifier
                .offset {
                    val w = size?.width ?: 0
                    val h = size?.height ?: 0
                    val x = if (left) anchor.right - w else anchor.left
                    val y = if (flip) anchor.top - gap - h else anchor.bottom + gap
                    IntOffset(x.roundToInt(), y.roundToInt())
                }
                .widthIn(min = with(density) { anchor.width.toDp() }, max = maxWidth)
                .heightIn(max = with(density) { (screenH - gap * 2).coerceAtLeast(0f).toDp() })
                .onSizeChanged { if (measured.value != it) measured.value = it }
                .graphicsLayer { alpha = dim.value }
                .background(androidx.compose.ui.graphics.lerp(colors.surface, accent, 0.22f * (1f - tint.value)), shape)
                .border(1.4.dp, accent.copy(alpha = 0.9f - 0.35f * tint.value), shape)
                .controllerBack(onFold)
                // Focus can't leave the panel while it is open.
                .focusProperties { exit = { if (open) FocusRequester.Cancel else FocusRequester.Default } }
                .focusGroup()
                .verticalScroll(rememberScrollState())
                .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
        ) {
            StepOutScope(pieces, first, open, with(density) { screenH.toDp() }).content()
        }
    }
}

/*
 * Draws a panel that grows out of a pill-shaped handle: a dimmed backdrop, an outlined shape
 * joining pill and panel, the handle itself, and a scrolling content column. Invoke runs inside a
 * BoxWithConstraints and picks the panel's side, width and upward or downward direction from the
 * constraints, the pill rectangle and the last measured panel size. Effects then animate the
 * shared Animatables toward open or closed. The column writes its size into measured, which
 * restarts those effects with real dimensions. The grown flag gates drawing of the outline and
 * handle, and focus moves to first in keyboard mode.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.ExperimentalComposeUiApi

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the step-out panel inside its [BoxWithConstraintsScope]: the dimmed backdrop,
 * the step outline joining the pill to the panel, the pill handle and the panel column.
 */
@Suppress("UNUSED_PARAMETER", "unused")
@OptIn(ExperimentalComposeUiApi::class)
internal class StepOutPanelBody(
    private val density: Density,
    private val preferredSide: StepSide,
    private val pill: Rect,
    private val open: Boolean,
    private val placed: Array<Any?>,
    private val onClosed: () -> Unit,
    private val edge: Animatable<Float, AnimationVector1D>,
    private val pull: Float,
    private val leavesWithPage: BooleanArray,
    private val presence: Animatable<Float, AnimationVector1D>,
    private val opener: Array<GlideSource?>,
    private val glide: FocusGlide,
    private val bottom: Animatable<Float, AnimationVector1D>,
    private val tint: Animatable<Float, AnimationVector1D>,
    private val dim: Animatable<Float, AnimationVector1D>,
    private val pieces: List<Animatable<Float, AnimationVector1D>>,
    private val inputMode: InputModeManager,
    private val onDismiss: () -> Unit,
    private val colors: ColorScheme,
    private val accent: Color,
    private val corner: Float,
    private val openNow: State<Boolean>,
    private val measured: MutableState<IntSize?>,
    private val maxWidth: Dp,
    private val grown: MutableState<Boolean>,
    private val moving: MutableState<Boolean>,
    private val holdsFocus: MutableState<Boolean>,
    private val first: FocusRequester,
    private val handle: @Composable () -> Unit,
    private val content: @Composable StepOutScope.() -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val maxW = scope.constraints.maxWidth.toFloat()
        val maxH = scope.constraints.maxHeight.toFloat()
        // Room left for the panel on the taller side of the pill, never under 44dp.
        val maxHeight = with(density) {
            // Takes the larger of the space below and above the pill; e.g. maxH 1000, pill
            // 300..340, pull 8 gives max(652, 292) = 652px, then converts it to dp.
            max(maxH - pill.bottom - pull, pill.top - pull).coerceAtLeast(44.dp.toPx()).toDp()
        }
        // Opens upwards when the panel would run off the bottom but fits above the pill.
        val measuredNow = measured.value
        val above = if (measuredNow != null) {
            // E.g. maxH 1000, pill 860..900, pull 8, height 200: 1108 overflows and 652 ≥ 0, so
            // the panel goes above; before the first measurement it always goes below.
            pill.bottom + pull + measuredNow.height > maxH && pill.top - pull - measuredNow.height >= 0f
        } else {
            false
        }
        val maxBox = with(density) { maxWidth.toPx() }
        val side = fitStepSide(preferredSide, pill, maxW, maxBox)
        val clearEdge = if (side == StepSide.Left) pill.right else maxW - pill.left
        // A Left panel extends leftward from pill.right and a Right one rightward from pill.left,
        // so clearEdge is the room on that side; the pill-width floor is applied last and wins
        // when the room is smaller.
        val panelWidth = maxBox.coerceAtMost(clearEdge).coerceAtLeast(pill.width)

        // Any key change cancels the running animations, and the new run continues from their
        // current values; without a measured size a close reports onClosed at once, since nothing
        // has grown, while an open waits for measurement.
        LaunchedEffect(open, measured.value, side, pill, maxW) {
            val size = measured.value
            if (size == null) {
                if (!open) onClosed()
                return@LaunchedEffect
            }
            val (start, end) = stepReach(side, pill, maxW, size.width)
            val target = if (open) 1f else 0f
            // Only the first opening snaps edge and bottom to the pill, so the shape grows from
            // the pill; a restart while already grown continues from where the values are.
            if (open && !grown.value) {
                edge.snapTo(start)
                bottom.snapTo(pill.bottom)
                grown.value = true
            }
            moving.value = true
            // The scope returns only after every launched animation finishes, so moving clears and
            // onClosed fires after the whole close; a cancelled run never reaches these lines.
            coroutineScope {
                launch { dim.animateTo(target) }
                launch { presence.animateTo(target) }
                launch { tint.animateTo(target) }
                // When open, the bottom edge targets pill.bottom + pull + panel height, matching
                // where the column is placed.
                launch { bottom.animateTo(if (open) pill.bottom + pull + size.height else pill.bottom) }
                launch { edge.animateTo(if (open) end else start) }
                pieces.forEach { piece -> launch { piece.animateTo(target) } }
            }
            moving.value = false
            if (!open) {
                grown.value = false
                onClosed()
            }
        }
        LaunchedEffect(open, measured.value) {
            // Focuses once the panel is open and measured in keyboard mode, unless focus is
            // already inside the panel.
            if (open && measured.value != null && inputMode.inputMode == InputMode.Keyboard && !holdsFocus.value) {
                first.requestFocus()
            }
        }
        LaunchedEffect(open, grown.value, inputMode.inputMode) {
            // Refocuses whenever grown turns on or the input mode switches to keyboard, even if
            // the panel already holds focus.
            if (open && grown.value && inputMode.inputMode == InputMode.Keyboard) {
                first.requestFocus()
            }
        }

        // The backdrop's alpha follows dim; it cannot take focus, and clicks dismiss only while
        // open, with no ripple.
        Box(
            Modifier.fillMaxSize()
                .graphicsLayer { alpha = dim.value }
                .background(Color(0x59000000))
                .focusProperties { canFocus = false }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = open,
                    onClick = onDismiss,
                ),
        )

        // One Path is kept across frames and passed to stepPath or stepPathRight on every draw.
        val path = remember { Path() }
        val boxCorner = with(density) { OutBoxCorner.toPx() }
        val fillet = with(density) { OutFillet.toPx() }
        val strokeWidth = with(density) { 1.4.dp.toPx() }
        val surface = colors.surface
        // Raised mixes 22% accent into the surface; as tint goes 0 to 1 the fill moves from raised
        // to surface and the stroke alpha from 0.9 to 0.55.
        val raised = lerp(colors.surface, accent, 0.22f)
        Canvas(Modifier.fillMaxSize()) {
            if (!grown.value) return@Canvas
            if (side == StepSide.Left) {
                stepPath(path, pill, edge.value, bottom.value, pill.bottom + pull, boxCorner, fillet, corner)
            } else {
                stepPathRight(path, pill, edge.value, bottom.value, pill.bottom + pull, boxCorner, fillet, corner)
            }
            if (above) {
                // Mirror the outline around the pill's vertical centre.
                val flip = Matrix()
                // In Compose's column-major 4x4 matrix these entries are the y scale and y
                // translation, so y becomes top + bottom − y; with a pill at 300..340, y 340 maps
                // to 300.
                flip.values[5] = -1f
                flip.values[13] = pill.top + pill.bottom
                path.transform(flip)
            }
            val panelSize = measured.value
            // Fades the outline in over the part of the travel between 10% and 40%.
            var reveal = 0f
            if (panelSize != null) {
                val (start, end) = stepReach(side, pill, maxW, panelSize.width)
                // The drop works out to pull + panel height, the full vertical travel of bottom.
                val drop = pill.bottom + pull + panelSize.height - pill.bottom
                val span = abs(end - start)
                // Progress is the lesser of vertical and horizontal progress; e.g. 0.25 gives
                // (0.25 − 0.1) / 0.3 = 0.5. Spans under 1px count as complete, which avoids
                // dividing by zero.
                reveal = ((min(
                    if (drop < 1f) 1f else (bottom.value - pill.bottom) / drop,
                    if (span < 1f) 1f else abs(edge.value - start) / span,
                ) - 0.1f) / 0.3f).coerceIn(0f, 1f)
            }
            if (reveal <= 0.01f) return@Canvas
            drawPath(path, lerp(raised, surface, tint.value), alpha = reveal)
            drawPath(
                path,
                accent.copy(alpha = lerpF(0.9f, 0.55f, tint.value) * reveal),
                style = Stroke(width = strokeWidth),
            )
        }

        // The handle is drawn over the pill's rectangle only while grown.
        if (grown.value) {
            Box(
                Modifier
                    .offset { IntOffset(pill.left.roundToInt(), pill.top.roundToInt()) }
                    .size(with(density) { pill.width.toDp() }, with(density) { pill.height.toDp() }),
                contentAlignment = Alignment.Center,
            ) {
                handle()
            }
        }

        val panelLeft = if (side == StepSide.Left) {
            // A Left panel's right edge lines up with pill.right; before the first measurement the
            // computed panelWidth stands in for the width.
            pill.right - (measured.value?.width?.toFloat() ?: panelWidth)
        } else {
            pill.left
        }
        Column(
            Modifier
                .offset {
                    val top = if (above) {
                        // Placed above, the panel's bottom sits pull above the pill top; height 0
                        // only applies before measurement, when above is false anyway.
                        pill.top - pull - (measured.value?.height ?: 0)
                    } else {
                        pill.bottom + pull
                    }
                    IntOffset(panelLeft.roundToInt(), top.roundToInt())
                }
                .widthIn(with(density) { pill.width.toDp() }, with(density) { panelWidth.toDp() })
                .heightIn(max = maxHeight)
                .onSizeChanged { if (measured.value != it) measured.value = it }
                .controllerBack(onDismiss)
                .onFocusChanged { holdsFocus.value = it.hasFocus }
                .focusProperties {
                    // Keep focus inside the panel while it is open.
                    exit = { if (openNow.value) FocusRequester.Cancel else FocusRequester.Default }
                }
                .focusGroup()
                .verticalScroll(rememberScrollState())
                .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
        ) {
            // The content receives the same pieces animatables that the open/close effect drives,
            // the requester the focus effects target, the open flag and the computed height limit.
            content(StepOutScope(pieces, first, open, maxHeight))
        }
    }
}

/*
 * Draws the step-out panel that grows from a pill, inside a BoxWithConstraints whose maximum
 * constraints serve as the screen size. Each composition works out three things from the pill's
 * rectangle and the panel's last measured size: the side the panel opens to, its widest allowed
 * width, and whether it flips above the pill. Three keyed effects restart the growth animation and
 * the focus handling whenever those inputs change. The scrim, the outline Canvas, the redrawn
 * handle and the controls column all read the shared animatables, so they move together. The
 * column writes its size back into measured, which feeds the next layout pass.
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The content of the step-out panel: a dimmed scrim, the outline that grows
 * out of the pill that spawned the panel, the pill's handle redrawn on top of
 * that outline, and the scrollable column of controls placed beside the pill.
 */
@OptIn(ExperimentalComposeUiApi::class)
internal class StepOutBoxContent(
    private val density: Density,
    private val preferredSide: StepSide,
    private val pill: Rect,
    private val open: Boolean,
    private val placed: Array<Any?>,
    private val onClosed: () -> Unit,
    private val edge: Animatable<Float, AnimationVector1D>,
    private val pull: Float,
    private val opener: Array<GlideSource?>,
    private val glide: FocusGlide,
    private val bottom: Animatable<Float, AnimationVector1D>,
    private val tint: Animatable<Float, AnimationVector1D>,
    private val pieces: List<Animatable<Float, AnimationVector1D>>,
    private val dim: Animatable<Float, AnimationVector1D>,
    private val inputMode: InputModeManager,
    private val onDismiss: () -> Unit,
    private val colors: ColorScheme,
    private val accent: Color,
    private val corner: Dp,
    private val openNow: State<Boolean>,
    private val measured: MutableState<IntSize?>,
    private val maxWidth: Dp,
    private val grown: MutableState<Boolean>,
    private val moving: MutableState<Boolean>,
    private val first: FocusRequester,
    private val handle: @Composable () -> Unit,
    private val content: @Composable StepOutScope.() -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Constraints are in pixels, so every geometry value below is in pixels until it is
        // converted with density.
        val screenW = scope.constraints.maxWidth.toFloat()
        val screenH = scope.constraints.maxHeight.toFloat()
        // The larger of the room below and above the pill, never under 44dp.
        val controlHeight = with(density) {
            (screenH - pill.bottom - pull)
                .coerceAtLeast(pill.top - pull)
                .coerceAtLeast(44.dp.toPx())
                .toDp()
        }
        // This is null until the column has been measured once, so the first frame never flips and
        // lays the panel out below the pill.
        val current = measured.value
        // Open upwards when the panel overflows below but fits above.
        val flip = current != null &&
            pill.bottom + pull + current.height > screenH && pill.top - pull - current.height >= 0

        // Left or right, whichever side gives the panel room.
        val maxPx = with(density) { maxWidth.toPx() }
        val side = fitStepSide(preferredSide, pill, screenW, maxPx)
        // The widest the panel may be. On the Left side it grows leftwards and ends at pill.right,
        // so pill.right is the room it has; on the Right side it starts at pill.left. With maxPx
        // 300, pill.right 200 and a pill 80 wide, a Left panel gets 200.
        val maxFit = maxPx
            .coerceAtMost(if (side == StepSide.Left) pill.right else screenW - pill.left)
            .coerceAtLeast(pill.width)

        // The animation is relaunched whenever the open flag, the measured size, the side, the
        // pill or the screen width changes, so a late measurement restarts it with the real size.
        LaunchedEffect(open, measured.value, side, pill, screenW) {
            stepOutAnimation(
                placed, open, side, onClosed, pill, screenW, edge, pull, opener, glide,
                bottom, tint, pieces, measured, grown, dim, moving, inputMode,
            )
        }
        // Keyed on measured.value so that it runs again once the column has a size.
        LaunchedEffect(open, measured.value) {
            focusFirstAfterMeasure(open, inputMode, measured, first)
        }
        // Keyed on the input mode too, so a switch between touch and key input re-runs the focus
        // logic.
        LaunchedEffect(open, grown.value, inputMode.inputMode) {
            stepOutPanelFocusOnce(open, grown, inputMode, first)
        }

        // Scrim: a tap outside the controls dismisses the panel.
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
                    onClick = onDismiss,
                )
        )

        // One Path is kept across recompositions and rebuilt inside every draw.
        val outline = remember { Path() }
        val cornerPx = with(density) { OutBoxCorner.toPx() }
        val filletPx = with(density) { OutFillet.toPx() }
        val strokePx = with(density) { 1.4.dp.toPx() }
        val surface = colors.surface
        // The fill used at tint 0: the surface colour shifted 22% toward the accent. At tint 1 the
        // fill is plain surface.
        val blend = lerp(colors.surface, accent, 0.22f)

        // The outline behind the panel: filled with a surface colour that the
        // tint animation lerps, and stroked with the accent.
        Canvas(Modifier.fillMaxSize()) {
            // Nothing is drawn until the growth has begun.
            if (!grown.value) return@Canvas
            if (side == StepSide.Left) {
                stepPath(outline, pill, edge.value, bottom.value, pill.bottom + pull, cornerPx, filletPx, corner)
            } else {
                stepPathRight(outline, pill, edge.value, bottom.value, pill.bottom + pull, cornerPx, filletPx, corner)
            }
            // The outline paths are always built for a panel below the pill, so a flipped panel
            // reuses them and mirrors them.
            if (flip) {
                // Mirror vertically around the pill's centre line.
                val mirror = Matrix()
                // In Compose's column-major 4×4 matrix, index 5 is the y scale and index 13 is the
                // y translation, which gives y' = (top + bottom) − y. With top 100 and bottom 140,
                // y 140 maps to 100.
                mirror.values[5] = -1f
                mirror.values[13] = pill.top + pill.bottom
                outline.transform(mirror)
            }
            // Fade the outline in once the growth has covered enough of its reach.
            val size = measured.value
            var shown = 0f
            if (size != null) {
                val (a, b) = stepReach(side, pill, screenW, size.width.toFloat())
                // This reduces to pull + size.height, the full vertical distance the bottom edge
                // travels.
                val len = pill.bottom + pull + size.height - pill.bottom
                val span = abs(b - a)
                // The smaller of the vertical and horizontal growth fractions, so the outline
                // shows only when both have advanced. A near-zero distance counts as complete,
                // which also avoids dividing by zero.
                val progress = min(
                    if (len < 1f) 1f else (bottom.value - pill.bottom) / len,
                    if (span < 1f) 1f else abs(edge.value - a) / span,
                )
                // Maps progress 0.1–0.4 onto 0–1: the outline stays hidden for the first 10% and
                // is fully opaque at 40%. A progress of 0.25 gives 0.5.
                shown = ((progress - 0.1f) / 0.3f).coerceIn(0f, 1f)
            }
            // Skipping near-invisible frames saves two path draws.
            if (shown <= 0.01f) return@Canvas
            drawPath(outline, lerp(blend, surface, tint.value), alpha = shown)
            // The stroke fades from alpha 0.9 to 0.55 as the tint runs, scaled by the same
            // fade-in.
            drawPath(
                outline,
                accent.copy(alpha = lerpF(0.9f, 0.55f, tint.value) * shown),
                style = Stroke(width = strokePx),
            )
        }

        // The pill's handle, drawn over the grown outline.
        if (grown.value) {
            // Placed exactly over the pill's bounds, so the handle appears on top of the fill that
            // now covers the pill.
            Box(
                Modifier
                    .offset { IntOffset(pill.left.roundToInt(), pill.top.roundToInt()) }
                    .size(with(density) { pill.width.toDp() }, with(density) { pill.height.toDp() }),
                contentAlignment = Alignment.Center,
            ) { handle() }
        }

        // Where the controls live: beside the pill, above it when flipped, its
        // height capped by the room around the pill.
        val boxX = if (side == StepSide.Left) pill.right - (measured.value?.width?.toFloat() ?: maxFit) else pill.left
        // A Left panel's right edge lines up with pill.right. Before it has been measured, its
        // width is taken to be maxFit.
        Column(
            Modifier
                .offset {
                    // Runs in the placement phase, so a change in the measured size moves the
                    // panel without recomposing it.
                    val y = if (flip) {
                        // The panel's bottom sits pull pixels above the pill. Height 0 is only a
                        // fallback, because flip already requires a measured size.
                        pill.top - pull - (measured.value?.height ?: 0)
                    } else {
                        pill.bottom + pull
                    }
                    // heightIn is applied before verticalScroll, which gives the scroll a bounded
                    // viewport: content taller than controlHeight scrolls rather than overflowing.
                    // Padding comes after the scroll, so it scrolls with the content.
                    IntOffset(boxX.roundToInt(), y.roundToInt())
                }
                // At least as wide as the pill, at most the room on the chosen side.
                .widthIn(min = with(density) { pill.width.toDp() }, max = with(density) { maxFit.toDp() })
                .heightIn(max = controlHeight)
                .onSizeChanged { size ->
                    if (measured.value != size) measured.value = size
                }
                .controllerBack(onDismiss)
                // Focus can't leave the panel while it is open.
                .focusProperties { exit = { if (openNow.value) FocusRequester.Cancel else FocusRequester.Default } }
                .focusGroup()
                .verticalScroll(rememberScrollState())
                .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
        ) {
            // The scope receives the growth pieces, the first focus target, the open flag and the
            // height cap.
            StepOutScope(pieces, first, open, controlHeight).content()
        }
    }
}

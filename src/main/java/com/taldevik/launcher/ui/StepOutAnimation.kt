package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.stepOutAnimation(
    placed: Array<Any?>,
    open: Boolean,
    side: StepSide,
    onClosed: () -> Unit,
    pill: Rect,
    hostWidth: Float,
    edge: Animatable<Float, AnimationVector1D>,
    pull: Float,
    opener: Array<GlideSource?>,
    glide: FocusGlide?,
    bottom: Animatable<Float, AnimationVector1D>,
    tint: Animatable<Float, AnimationVector1D>,
    pieces: List<Animatable<Float, AnimationVector1D>>,
    measuredState: MutableState<IntSize?>,
    grownState: MutableState<Boolean>,
    dim: Animatable<Float, AnimationVector1D>,
    movingState: MutableState<Boolean>,
    inputMode: InputModeManager,
) {
                // placed keeps the open flag, measured size and side from the previous run; an
                // unchanged open flag and size mean this run repeats the last transition.
                val sameTransition =
                    placed[0] == open && placed[1] == measuredState.value
                // False on the first run, while no side has been recorded yet.
                val deviceChanged = placed[2] != null && placed[2] != side
                // Recorded before any early return, so the next run always compares against this
                // one.
                placed[0] = open
                placed[1] = measuredState.value
                placed[2] = side
                if (!open && !grownState.value) {
                    if (!sameTransition) onClosed()
                    return
                }
                val panel = measuredState.value ?: return
                val (off, out) = stepReach(side, pill, hostWidth, panel.width)
                // A side change while grown snaps the edge to the new side's target instead of
                // animating from a coordinate that belongs to the old side.
                if (grownState.value && deviceChanged) {
                    edge.snapTo(if (open) out else off)
                }
                // The sheet grows past the pill bottom by the gap plus the
                // measured panel height.
                val descend = panel.height + (pill.bottom + pull)

                if (!open) {
                    // Hand focus back to the tile that opened the panel, but
                    // only while in keyboard input mode.
                    val source = opener[0]
                    if (source != null && inputMode.inputMode == InputMode.Keyboard) {
                        // A failing focus request is swallowed so the close still runs.
                        runCatching {
                            source.requester.requestFocus()
                        }
                    }
                    opener[0] = null
                    coroutineScope {
                        StepOutExit(pieces, dim, movingState, edge, off, bottom, pill, tint)
                    }
                    // Reached only after every close animation in the scope above has finished.
                    grownState.value = false
                    movingState.value = false
                    onClosed()
                    return
                }
                // On a fresh open, remember the opening tile and reset the
                // sheet to the pill before it grows.
                if (!grownState.value) {
                    opener[0] = glide?.current // remember the tile for the reverse
                    edge.snapTo(off)
                    bottom.snapTo(pill.bottom)
                    tint.snapTo(0f)
                    pieces.forEach { it.snapTo(0f) }
                    grownState.value = true
                }
                // Returns only when dim, tint, both sheet moves and every piece have finished.
                coroutineScope {
                    launch { stepOutPanelDim(dim) }
                    launch { stepOutPanelTint(tint) }
                    movingState.value = true // gate input during the cascade
                    // The sheet grows down to `descend` and across to `out`;
                    // once both finish, input is released again.
                    val down = launch { stepOutPanelDown(bottom, descend) }
                    val across = launch { stepOutPanelAcross(edge, out) }
                    launch { stepOutPanelJoin(down, across, movingState) }
                    // Each piece animates in, driven by its index.
                    pieces.forEachIndexed { i, piece ->
                        launch { stepOutPanelStagger(i, piece) }
                    }
                }
}

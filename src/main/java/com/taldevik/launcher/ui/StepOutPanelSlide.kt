/*
 * Animates a step-out panel open or closed from the open flag, side and measured size. The placed
 * array remembers the last open flag, size and side, which lets a repeated call detect no change
 * or a side switch. Closing hands focus back to the recorded opener, then runs the exit and calls
 * onClosed. Opening resets to the collapsed state when not yet grown and then runs the open
 * sequence.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.coroutineScope

@Suppress("LongParameterList")
private suspend fun stepOutPanelSlide(
    placed: Array<Any?>,
    open: Boolean,
    side: StepSide,
    pill: Rect,
    hostWidth: Float,
    pull: Float,
    edge: Animatable<Float, AnimationVector1D>,
    bottom: Animatable<Float, AnimationVector1D>,
    dim: Animatable<Float, AnimationVector1D>,
    presence: Animatable<Float, AnimationVector1D>,
    tint: Animatable<Float, AnimationVector1D>,
    pieces: List<Animatable<Float, AnimationVector1D>>,
    measured: MutableState<IntSize?>,
    grown: MutableState<Boolean>,
    moving: MutableState<Boolean>,
    leavesWithPage: BooleanArray,
    opener: Array<GlideSource?>,
    inputMode: InputModeManager,
    glide: FocusGlide?,
    onClosed: () -> Unit,
) {
    // placed needs three slots. sided is true only when a side was seen before and now differs.
    val unchanged = placed[0] == open && placed[1] == measured.value
    val sided = placed[2] != null && placed[2] != side
    placed[0] = open; placed[1] = measured.value; placed[2] = side
    // When the panel is already collapsed, onClosed fires only if the open flag or the size
    // changed, so a repeated call does nothing.
    if (!open && !grown.value) {
        if (!unchanged) onClosed()
        return
    }
    val panel = measured.value ?: return
    val (hide, show) = stepReach(side, pill, hostWidth, panel.width)
    // On a side switch while grown, the edge jumps straight to the new side's target.
    if (grown.value && sided) {
        edge.snapTo(if (open) show else hide)
    }
    val rest = pill.bottom + pull
    // Example: pill bottom 100, pull 16 and panel height 200 give rest 116 and floor 316.
    val floor = rest + panel.height
    if (!open) {
        // Focus returns to the opener only in keyboard mode, and the slot is cleared either way.
        opener[0]?.takeIf {
            inputMode.inputMode == InputMode.Keyboard
        }
            ?.let { runCatching { it.requester.requestFocus() } }
        opener[0] = null
        // A panel leaving with its page only fades presence and skips the exit sequence.
        if (leavesWithPage[0]) {
            moving.value = true
            presence.animateTo(0f, Motion.tw(160))
            grown.value = false
            moving.value = false
            onClosed()
            return
        }
        // coroutineScope returns only after every coroutine started inside it finishes, so grown
        // is cleared after the exit.
        coroutineScope {
            StepOutExit(pieces, dim, moving, edge, hide, bottom, pill, tint)
        }
        grown.value = false
        moving.value = false
        onClosed()
        return
    }
    leavesWithPage[0] = false
    presence.snapTo(1f)
    if (!grown.value) {
        // Remember where focus came from, then reset everything to the collapsed state.
        opener[0] = glide?.current
        edge.snapTo(hide); bottom.snapTo(pill.bottom); tint.snapTo(0f)
        dim.snapTo(0f)
        pieces.forEach { it.snapTo(0f) }
        grown.value = true
    }
    coroutineScope {
        StepOutSequence(pieces, dim, tint, moving, bottom, floor, edge, show)
    }
}

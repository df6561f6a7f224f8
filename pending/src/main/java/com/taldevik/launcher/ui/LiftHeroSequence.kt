package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Drives the hero through its open, launch, close or rest state, depending on the current flags.
 */
suspend fun liftHeroSequence(
    inputMode: InputModeManager, onOpen: () -> Unit,
    fold: Animatable<Float, AnimationVector1D>, foldTop: Animatable<Float, AnimationVector1D>,
    onPrimary: () -> Unit, lipGone: Animatable<Float, AnimationVector1D>, hot: Animatable<Float, AnimationVector1D>,
    pull: Animatable<Float, AnimationVector1D>, sink: Animatable<Float, AnimationVector1D>,
    lift: Animatable<Float, AnimationVector1D>, ride: Animatable<Float, AnimationVector1D>,
    pieces: List<Animatable<Float, AnimationVector1D>>,
    dragSettled: MutableState<Boolean>, dragJob: MutableState<Job?>,
    open: MutableState<Boolean>, chipFocus: List<FocusRequester>, tab: MutableState<Int>,
    ff: FrontFocus?, launching: MutableState<Boolean>,
    lipBack: MutableState<Boolean>, shown: MutableState<Boolean>,
    focusOnLift: MutableState<String?>,
) {
    // An unsettled drag is cancelled and cleared before any branch runs; a settled one keeps its
    // job reference.
    if (!dragSettled.value) { dragJob.value?.cancel(); dragJob.value = null }
    when {
        // A drag already settled the pane: skip the animation and only restore focus.
        dragSettled.value -> {
            // The settled flag is one-shot: clearing it sends the next call through the normal
            // branches.
            dragSettled.value = false
            if (open.value) {
                // Only in keyboard mode: wait a frame, then focus the current tab's chip.
                if (inputMode.inputMode == InputMode.Keyboard) {
                    withFrameNanos {}
                    // runCatching absorbs a requester that is not attached yet or a tab index
                    // outside chipFocus.
                    runCatching { chipFocus[tab.value].requestFocus() }
                }
            } else focusPlay(ff, inputMode)
        }
        // This excludes launching, so launching wins even while open is set.
        open.value && !launching.value -> {
            // Opening: hide the lip, mark the hero shown and notify the caller.
            lipBack.value = false; shown.value = true; onOpen()
            // Reset the fold before the lift-in sequence.
            fold.snapTo(0f); foldTop.snapTo(0f)
            // coroutineScope returns only after every child it starts has finished, so this call
            // suspends until the lift-in ends.
            coroutineScope {
                liftHeroFocusChain(pieces, inputMode, pull, sink, lipGone, lift, ride, hot, chipFocus, focusOnLift, ff, tab)
            }
        }

        // Launch: fold the pieces away, then hand off to the primary action.
        launching.value -> {
            // The primary action fires only after the fold completes.
            coroutineScope {
                liftHeroLaunchFold(pieces, fold, foldTop)
            }
            shown.value = false; onPrimary()
            // Keep the launching flag set for a while before clearing it.
            delay(3000); launching.value = false
        }

        shown.value -> {
            // Close: drift the pieces away, then reset the lip and the highlight.
            coroutineScope { liftHeroCloseDrift(pieces, lift, ride, sink, lipGone, lipBack) }
            // This runs only after the drift finishes, and hot rests at 1, not 0.
            shown.value = false; lipBack.value = false; lipGone.snapTo(0f); hot.snapTo(1f)
        }

        else -> {
            // Neither open nor shown: snap every animation to its resting value.
            for (a in listOf(pull, sink, lift, ride, lipGone, fold, foldTop)) a.snapTo(0f)
            pieces.forEach { it.snapTo(0f) }
            hot.snapTo(1f)
        }
    }
}

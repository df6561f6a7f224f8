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
 * The "lift" effect: settle handling with focus handoff, then the open,
 * launch and close flows, or a reset of every piece.
 */
suspend fun liftHeroEffect(
    inputMode: InputModeManager, onOpen: () -> Unit, fold: Animatable<Float, AnimationVector1D>,
        foldTop: Animatable<Float, AnimationVector1D>, onPrimary: () -> Unit,
        lipGone: Animatable<Float, AnimationVector1D>, hot: Animatable<Float, AnimationVector1D>,
        pull: Animatable<Float, AnimationVector1D>, sink: Animatable<Float, AnimationVector1D>,
        lift: Animatable<Float, AnimationVector1D>, ride: Animatable<Float, AnimationVector1D>,
        pieces: List<Animatable<Float, AnimationVector1D>>,
        dragSettled: MutableState<Boolean>, dragJob: MutableState<Job?>,
        open: MutableState<Boolean>, chipFocus: List<FocusRequester>,
        tab: MutableState<Int>, ff: FrontFocus, launching: MutableState<Boolean>,
        lipBack: MutableState<Boolean>, shown: MutableState<Boolean>,
        focusOnLift: MutableState<String>,
) {
        // Unless a drag has just settled, any pending drag job is cancelled and its reference
        // cleared before a flow starts.
        if (!dragSettled.value) {
            dragJob.value?.cancel()
            dragJob.value = null
        }
        if (dragSettled.value) {
            // The drag just settled: consume the flag and hand focus over.
            dragSettled.value = false
            when {
                // D-pad entry to the open front: tabs focus is requested on the next frame.
                open.value && inputMode.inputMode == InputMode.Keyboard -> {
                    // Waits one frame so the chips can be placed before focus is requested;
                    // runCatching swallows a throw from an unattached requester or a tab index
                    // outside chipFocus.
                    withFrameNanos { }
                    runCatching { chipFocus[tab.value].requestFocus() }
                }
                // Open without keyboard input: focus is left where it is.
                open.value -> Unit
                else -> focusPlay(ff, inputMode)
            }
            // A settle pass never runs the open, launch or close flows.
            return
        }
        // Open flow.
        when {
                // Launching takes precedence over open, so this branch needs launching to be
                // false.
                open.value && !launching.value -> {
                lipBack.value = false; shown.value = true
                onOpen()
                fold.snapTo(0f); foldTop.snapTo(0f)
                coroutineScope {
                    runFocusSequence(
                        pieces,
                        inputMode,
                        pull,
                        sink,
                        lipGone,
                        lift,
                        ride,
                        hot,
                        chipFocus,
                        focusOnLift,
                        ff,
                        tab,
                    )
                }
            }
                launching.value -> {
                // Launch flow: fold the pieces, run the primary action, then hold
                // before clearing the launching flag.
                coroutineScope { runLaunchPieces(pieces, fold, foldTop) }
                shown.value = false
                onPrimary()
                // Launching stays true for this whole hold, so a rerun in that span takes the
                // launch branch again.
                delay(3000)
                launching.value = false
            }
                shown.value -> {
                // Close flow: run the pieces back, then park the lip and reset hot.
                coroutineScope { runLiftPieces(pieces, lift, ride, sink, lipGone, lipBack) }
                shown.value = false; lipBack.value = false
                lipGone.snapTo(0f); hot.snapTo(1f)
            }
                else -> {
                // Reset every piece to rest.
                listOf(pull, sink, lift, ride, lipGone, fold, foldTop).forEach { it.snapTo(0f) }
                pieces.forEach { it.snapTo(0f) }
                // Hot rests at 1, unlike the other pieces, which rest at 0.
                hot.snapTo(1f)
            }
        }
    }

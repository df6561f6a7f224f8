package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Entry animation. Runs the pull/sink/lip/per-tile animations, then sequences the keyboard focus handoff: clear the pending
 *  focus target, wait out the settle and a frame, and only then move focus into the lifted sheet. */
internal suspend fun CoroutineScope.liftHeroEnter(
    pieces: List<Animatable<Float, AnimationVector1D>>,
    inputMode: InputModeManager,
    pull: Animatable<Float, AnimationVector1D>,
    sink: Animatable<Float, AnimationVector1D>,
    lipGone: Animatable<Float, AnimationVector1D>,
    lift: Animatable<Float, AnimationVector1D>,
    ride: Animatable<Float, AnimationVector1D>,
    hot: Animatable<Float, AnimationVector1D>,
    chipFocus: List<FocusRequester>,
    focusOnLift: MutableState<String?>,
    ff: FrontFocus?,
    tab: MutableState<Int>,
) {
    // Pull, sink, lip and per-tile animations run concurrently.
    launch { animatePull(pull) }
    launch { animateSink(sink) }
    launch { animateLipGone(lipGone, pull, lift, ride, hot) }
    pieces.forEachIndexed { i, p -> launch { animatePiece(i, p) } }
    // Focus handoff (keyboard only): take and clear the pending item key, wait out the settle, then focus that item if the
    // front has it, otherwise the chip of the current tab. Touch skips focus entirely.
    if (inputMode.inputMode == InputMode.Keyboard) {
        launch {
            // Read and cleared before the delay, so each pending key is used by one handoff only;
            // a key set during the wait stays for a later entry.
            val itemKey = focusOnLift.value
            focusOnLift.value = null
            // An item target waits 420, a chip only 300.
            delay(Motion.ms(if (itemKey != null) 420 else 300))
            withFrameNanos { }
            // Falls back to the current tab's chip when there is no front or it holds no requester
            // for the key.
            val target = if (itemKey != null) ff?.items?.get(itemKey) ?: chipFocus[tab.value]
                         else chipFocus[tab.value]
            // requestFocus throws if the requester is not attached; such a failure is dropped
            // here.
            runCatching { target.requestFocus() }
        }
    }
}

/*
 * Runs each animation in its own child coroutine of the receiver scope, with staggered starts, and
 * returns only the job that resets the lip.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Animates the pieces, lift, ride and sink back to 0, then resets the lip and marks it back. */
internal fun CoroutineScope.launchPieces(
    pieces: List<Animatable<Float, AnimationVector1D>>,
    lift: Animatable<Float, AnimationVector1D>,
    ride: Animatable<Float, AnimationVector1D>,
    sink: Animatable<Float, AnimationVector1D>,
    lipGone: Animatable<Float, AnimationVector1D>,
    lipBack: MutableState<Boolean>,
): Job {
    // Pieces animate in parallel, not in turn; an empty list launches nothing.
    pieces.forEach { piece -> launch { piece.animateTo(0f, Motion.tw(90)) } }
    launch {
        delay(Motion.ms(60))
        lift.animateTo(0f, Motion.sp(1f, 380f))
    }
    launch {
        delay(Motion.ms(100))
        ride.animateTo(0f, Motion.sp(0.55f, 300f))
    }
    launch { sink.animateTo(0f, Motion.tw(300)) }
    // The returned job ends after its own delay and reset, without waiting for the other launched
    // animations.
    return launch {
        delay(Motion.ms(420))
        // The lip value is reset before lipBack flips, so anything reading the flag sees it
        // already at zero.
        lipGone.snapTo(0f)
        lipBack.value = true
    }
}

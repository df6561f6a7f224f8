package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Fades the lip wedge in or out to match [lipWanted].
 */
internal suspend fun liftHeroLipShow(
    lipWanted: Boolean,
    lipShow: Animatable<Float, AnimationVector1D>,
    lipBack: MutableState<Boolean>
) {
    // Deciding from the current target only, a reversal mid-fade needs no cleanup because
    // animateTo restarts from wherever the wedge currently is.
    if (!lipWanted) {
        // Closing: a short beat, then fade the wedge out.
        delay(Motion.ms(140))
        lipShow.animateTo(0f, Motion.tw(220))
    } else {
        // Opening: unless lipBack is set, wait a beat before fading the wedge in.
        if (!lipBack.value) delay(Motion.ms(160))

        lipShow.animateTo(1f, Motion.tw(220))
    }
}

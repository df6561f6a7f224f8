package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * lipGone returns to 0 before lipBack turns true, never after.
 */
suspend fun liftHeroLipReset(
    lipGone: Animatable<Float, AnimationVector1D>,
    lipBack: MutableState<Boolean>,
) {
    // Wait for the hero to settle before bringing the lip back.
    delay(Motion.ms(420)); lipGone.snapTo(0f); lipBack.value = true
}

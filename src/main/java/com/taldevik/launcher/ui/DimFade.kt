/*
 * Waits, then animates dim to zero, suspending until the animation ends or is cancelled.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

internal suspend fun DimFade(dim: Animatable<Float, AnimationVector1D>) {
    delay(Motion.ms(60))
    dim.animateTo(0f, Motion.tw(300))
}

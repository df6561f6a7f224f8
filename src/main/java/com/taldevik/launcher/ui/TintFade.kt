/*
 * Waits a Motion.ms delay, then fades tint to zero; StepOutExit returns this step's job.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

internal suspend fun TintFade(tint: Animatable<Float, AnimationVector1D>) {
    delay(Motion.ms(200))
    tint.animateTo(0f, Motion.tw(200))
}

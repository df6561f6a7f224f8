/*
 * Waits Motion.ms(120), then animates the receiver to 0 using Motion.tw(200). If the caller is
 * cancelled during the wait, the value is left untouched.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

internal suspend fun Animatable<Float, AnimationVector1D>.hideTileAfterDelay() {
    delay(Motion.ms(120))
    animateTo(0f, animationSpec = Motion.tw(200))
}

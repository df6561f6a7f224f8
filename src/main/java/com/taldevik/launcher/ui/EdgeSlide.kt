/*
 * Waits, then animates the edge value to the given rest position, suspending until it finishes or
 * is cancelled.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

internal suspend fun EdgeSlide(edge: Animatable<Float, AnimationVector1D>, rest: Float) {
    delay(Motion.ms(60))
    edge.animateTo(rest, Motion.tw(240))
}

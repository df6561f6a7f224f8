/*
 * Suspends the caller while animating the receiver down to 0 using Motion.tw(160).
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.fadeOutShown() {
    animateTo(0f, animationSpec = Motion.tw(160))
}

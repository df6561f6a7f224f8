/*
 * Suspends while animating the receiver up to 1, with Motion.sp(0.85f, 320f) as the spec.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.growShown() {
    animateTo(1f, animationSpec = Motion.sp(0.85f, 320f))
}

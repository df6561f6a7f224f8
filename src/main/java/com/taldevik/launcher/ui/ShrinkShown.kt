/*
 * Suspends while animating the receiver down to 0, with Motion.sp(0.9f, 320f) as the spec.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.shrinkShown() {
    animateTo(0f, animationSpec = Motion.sp(0.9f, 320f))
}

/*
 * Animates the corner to endCorner and suspends until that animation ends or is cancelled.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun dropletCornerGrow(corner: Animatable<Float, AnimationVector1D>, endCorner: Float) {
    corner.animateTo(endCorner, Motion.sp(0.8f, 600f))
}

/*
 * Moves bottom to boxBottom with the same Motion.sp(0.8f, 380.0f) arguments that the sideways edge
 * animation uses.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

public suspend fun stepOutPanelDown(bottom: Animatable<Float, AnimationVector1D>, boxBottom: Float) {
    bottom.animateTo(boxBottom, Motion.sp(0.8f, 380.0f))
}

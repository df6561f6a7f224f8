/*
 * Animates edge to out with Motion.sp(0.8f, 380.0f), suspending until that animation ends or is
 * cancelled.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

public suspend fun stepOutPanelAcross(edge: Animatable<Float, AnimationVector1D>, out: Float) {
    edge.animateTo(out, Motion.sp(0.8f, 380.0f))
}

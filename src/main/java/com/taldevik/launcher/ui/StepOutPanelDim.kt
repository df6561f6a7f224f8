/*
 * Animates dim up to 1.0 with Motion.tw(260), returning only once that animation is over.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

public suspend fun stepOutPanelDim(dim: Animatable<Float, AnimationVector1D>) {
    dim.animateTo(1.0f, Motion.tw(260))
}

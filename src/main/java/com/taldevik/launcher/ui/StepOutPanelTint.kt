/*
 * Raises tint to 1.0 with Motion.tw(200), suspending the caller until the animation completes or
 * is cancelled.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

public suspend fun stepOutPanelTint(tint: Animatable<Float, AnimationVector1D>) {
    tint.animateTo(1.0f, Motion.tw(200))
}

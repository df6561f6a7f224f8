/*
 * Animates solid up to 1 with Motion.tw(80), suspending the caller until it ends.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun focusGlideDropletShow(solid: Animatable<Float, AnimationVector1D>) {
    solid.animateTo(1f, Motion.tw(80))
}

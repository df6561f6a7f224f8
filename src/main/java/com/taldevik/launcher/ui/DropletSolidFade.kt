/*
 * Animates solid down to 0 with Motion.tw(150) and suspends until it ends.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun dropletSolidFade(solid: Animatable<Float, AnimationVector1D>) {
    solid.animateTo(0f, Motion.tw(150))
}

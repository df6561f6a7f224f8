/*
 * Lowers solid to 0 with Motion.tw(150), suspending until it finishes or is cancelled.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Animates solid down to 0. */
internal suspend fun focusGlideSolidFade(solid: Animatable<Float, AnimationVector1D>) {
    solid.animateTo(0f, Motion.tw(150))
}

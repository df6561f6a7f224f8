/*
 * Raises alpha to 1 with Motion.tw(140), suspending the caller until it ends.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun focusGlideShowAlpha140(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(1f, Motion.tw(140))
}

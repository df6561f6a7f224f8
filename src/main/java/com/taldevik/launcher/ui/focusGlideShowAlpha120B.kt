/*
 * Brings alpha up to 1 with Motion.tw(120); the caller suspends until it completes.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun focusGlideShowAlpha120(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(1f, Motion.tw(120))
}

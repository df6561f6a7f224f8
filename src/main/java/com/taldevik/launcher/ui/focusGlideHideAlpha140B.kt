/*
 * Brings alpha down to 0 with Motion.tw(140); the caller suspends until it completes.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun focusGlideHideAlpha140(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(0f, Motion.tw(140))
}

/*
 * Suspends while alpha fades to 1, like focusGlideAlphaIn120 but with tw(140).
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Fades alpha in to 1.
private suspend fun focusGlideAlphaIn140(alpha: Animatable<Float, AnimationVector1D>) {
    // Any animation already running on alpha is cancelled first.
    alpha.animateTo(1f, Motion.tw(140))
}

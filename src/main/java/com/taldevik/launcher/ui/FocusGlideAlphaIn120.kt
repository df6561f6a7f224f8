/*
 * Suspends the caller while an alpha Animatable fades up to 1.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Fades alpha in to 1.
private suspend fun focusGlideAlphaIn120(alpha: Animatable<Float, AnimationVector1D>) {
    // Returns only after alpha reaches 1, unless cancelled first.
    alpha.animateTo(1f, Motion.tw(120))
}

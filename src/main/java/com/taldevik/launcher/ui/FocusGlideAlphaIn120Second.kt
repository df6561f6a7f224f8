/*
 * Suspends while alpha fades to 1, exactly as focusGlideAlphaIn120 does.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Fades alpha in to 1.
private suspend fun focusGlideAlphaIn120Second(alpha: Animatable<Float, AnimationVector1D>) {
    // Resumes once the target value is reached.
    alpha.animateTo(1f, Motion.tw(120))
}

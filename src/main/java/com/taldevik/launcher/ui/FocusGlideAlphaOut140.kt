/*
 * Suspends while an alpha Animatable fades down to 0, fully transparent.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Fades alpha out to 0.
private suspend fun focusGlideAlphaOut140(alpha: Animatable<Float, AnimationVector1D>) {
    // The fade starts from whatever value alpha currently holds.
    alpha.animateTo(0f, Motion.tw(140))
}

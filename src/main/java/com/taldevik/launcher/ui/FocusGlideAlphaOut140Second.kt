/*
 * Same fade to 0 as focusGlideAlphaOut140, in its own file-private function.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Fades alpha out to 0.
private suspend fun focusGlideAlphaOut140Second(alpha: Animatable<Float, AnimationVector1D>) {
    // Cancelled if alpha is animated elsewhere in the meantime.
    alpha.animateTo(0f, Motion.tw(140))
}

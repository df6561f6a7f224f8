package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Animates the corner radius to r.
private suspend fun focusGlideCornerTo90(corner: Animatable<Float, AnimationVector1D>, r: Float) {
    // Returns only after corner reaches r or the animation is cancelled.
    corner.animateTo(r, Motion.tw(90))
}

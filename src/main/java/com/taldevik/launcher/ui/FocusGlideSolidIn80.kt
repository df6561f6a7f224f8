package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Animates the solid core in to 1.
private suspend fun focusGlideSolidIn80(solid: Animatable<Float, AnimationVector1D>) {
    // Suspends until solid reaches 1; another animation on solid cancels it.
    solid.animateTo(1f, Motion.tw(80))
}

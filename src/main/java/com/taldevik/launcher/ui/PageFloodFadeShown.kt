package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Shared by both directions; in each it runs in parallel with other animations.
 */
internal suspend fun pageFloodFadeShown(shown: Animatable<Float, AnimationVector1D>) {
    shown.animateTo(0f, Motion.tw(140))
}

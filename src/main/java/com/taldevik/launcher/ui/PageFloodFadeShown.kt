package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Used only on leaving, where it runs in parallel with the tile and the edges.
 */
internal suspend fun pageFloodFadeShown(shown: Animatable<Float, AnimationVector1D>) {
    shown.animateTo(0f, Motion.tw(140))
}

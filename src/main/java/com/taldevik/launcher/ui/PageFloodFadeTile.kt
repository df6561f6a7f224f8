/*
 * Animates the tile down to 0; the entering transition launches it beside the content fade-in.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun pageFloodFadeTile(tile: Animatable<Float, AnimationVector1D>) {
    tile.animateTo(0f, Motion.tw(360, 60))
}

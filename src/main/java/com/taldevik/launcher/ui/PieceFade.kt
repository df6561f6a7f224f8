/*
 * Animates one piece down to zero at once, with no lead-in wait, unlike the other steps.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun PieceFade(piece: Animatable<Float, AnimationVector1D>) {
    piece.animateTo(0f, Motion.tw(90))
}

/*
 * Moves p to 1f with FastOutSlowInEasing, fast at first and slowing at the end, with travel passed
 * to Motion.tw.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing

suspend fun dropletFlight(p: Animatable<Float, AnimationVector1D>, travel: Int) {
    p.animateTo(1f, Motion.tw(travel, easing = FastOutSlowInEasing))
}

/*
 * Drives progress p from its current value up to 1, passing travel and FastOutSlowInEasing to
 * Motion.tw.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing

/** Animates p to 1 over `travel` with FastOutSlowInEasing. */
internal suspend fun focusGlideFlight(p: Animatable<Float, AnimationVector1D>, travel: Int) {
    // p is never reset here, so the caller must set p below 1 before a new flight.
    p.animateTo(1f, Motion.tw(travel, easing = FastOutSlowInEasing))
}

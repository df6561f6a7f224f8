/*
 * Tweens a single corner to r with Motion.tw(90); focusGlideDroplet launches it once per corner.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Animates corner c toward r. */
internal suspend fun focusGlideCorner(c: Animatable<Float, AnimationVector1D>, r: Float) {
    c.animateTo(r, Motion.tw(90))
}

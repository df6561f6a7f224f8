/*
 * Tweens edges[i] to v; focusGlideDroplet launches it once for each focusGlideDots value.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Animates edge i toward v. */
internal suspend fun focusGlideEdge(edges: List<Animatable<Float, AnimationVector1D>>, i: Int, v: Float) {
    edges[i].animateTo(v, Motion.tw(90))
}

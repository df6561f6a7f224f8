/*
 * Animates edge i to v and suspends until done; i outside edges throws.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun dropletEdgeGrow(edges: List<Animatable<Float, AnimationVector1D>>, i: Int, v: Float) {
    edges[i].animateTo(v, Motion.sp(0.7f, 750f))
}

/*
 * Animates edge i to v with Motion.tw(90), suspending until done; i must index edges.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun dropletEdgeSpring(edges: List<Animatable<Float, AnimationVector1D>>, i: Int, v: Float) {
    edges[i].animateTo(v, Motion.tw(90))
}

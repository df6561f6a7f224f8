/*
 * Springs one edge to v, with Motion.sp arguments 0.7f and 750f where the corner spring uses 0.8f
 * and 600f.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Springs edge i toward v. */
internal suspend fun focusGlideEdgeSpring(
    edges: List<Animatable<Float, AnimationVector1D>>, i: Int, v: Float,
) {
    edges[i].animateTo(v, Motion.sp(0.7f, 750f))
}

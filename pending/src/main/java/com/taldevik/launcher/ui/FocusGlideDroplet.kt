/*
 * Starts the solid, corner and per-edge animations as sibling coroutines in scope and returns
 * without waiting for them to finish.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches the solid, corner and per-edge animations in parallel. */
internal suspend fun focusGlideDroplet(
    scope: CoroutineScope, corners: List<Animatable<Float, AnimationVector1D>>, here: Long,
    solid: Animatable<Float, AnimationVector1D>, r: Float, edges: List<Animatable<Float, AnimationVector1D>>,
) {
    scope.launch { focusGlideSolid(solid) }
    for (c in corners) scope.launch { focusGlideCorner(c, r) }
    // focusGlideDots(r, here) must yield no more values than edges holds, since value i drives
    // edges[i].
    focusGlideDots(r, here).forEachIndexed { i, v -> scope.launch { focusGlideEdge(edges, i, v) } }
}

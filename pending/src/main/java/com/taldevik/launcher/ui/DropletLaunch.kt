/*
 * Starts the solid, corner and edge animations together, each in its own coroutine of the receiver
 * scope, so the function returns at once.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.dropletLaunch(
    here: Long,
    solid: Animatable<Float, AnimationVector1D>,
    corner: Animatable<Float, AnimationVector1D>,
    r: Float,
    edges: List<Animatable<Float, AnimationVector1D>>,
) {
    launch { dropletSolidPulse(solid) }
    launch { dropletCornerPulse(corner, r) }
    // Offset i drives edges[i], so edges needs at least as many entries as there are offsets.
    dropletOffsets(r, here).forEachIndexed { i, v -> launch { dropletEdgeSpring(edges, i, v) } }
}

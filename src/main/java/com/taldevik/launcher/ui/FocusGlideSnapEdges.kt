package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Instantly resets solid to 0 and each edge to its grown value.
private suspend fun focusGlideSnapEdges(
    solid: Animatable<Float, AnimationVector1D>,
    edges: List<Animatable<Float, AnimationVector1D>>,
    grown: List<Float>,
) {
    solid.snapTo(0f)
    // grown needs at least edges.size entries, or this throws IndexOutOfBoundsException.
    edges.forEachIndexed { i, e -> e.snapTo(grown[i]) }
}

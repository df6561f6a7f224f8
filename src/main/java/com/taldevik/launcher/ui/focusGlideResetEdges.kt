package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Hides the solid fill, then snaps each edge to its grown value.
private suspend fun focusGlideResetEdges(
    solid: Animatable<Float, AnimationVector1D>,
    edges: List<Animatable<Float, AnimationVector1D>>,
    grown: List<Float>,
) {
    solid.snapTo(0f)
    // grown needs at least as many entries as edges; extra values are ignored.
    edges.forEachIndexed { i, a -> a.snapTo(grown[i]) }
}

package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches a spring for each corner toward its end value. */
internal suspend fun focusGlideCornersSpring(
    scope: CoroutineScope,
    corners: List<Animatable<Float, AnimationVector1D>>,
    endCorners: FloatArray,
) {
    // Corner i pairs with endCorners[i]; springs run in child coroutines, returning before they
    // settle.
    corners.forEachIndexed { i, c -> scope.launch { focusGlideCornerSpring(c, endCorners, i) } }
}

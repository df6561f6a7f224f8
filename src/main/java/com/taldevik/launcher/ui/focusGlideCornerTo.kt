/*
 * Moves corner value c to targets[i]: animated with Motion.sp(0.8f, 500f), or set at once when
 * snap is true.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun focusGlideCornerTo(
    snap: Boolean,
    c: Animatable<Float, AnimationVector1D>,
    targets: FloatArray,
    i: Int,
) {
    if (!snap) c.animateTo(targets[i], Motion.sp(0.8f, 500f)) else c.snapTo(targets[i])
}

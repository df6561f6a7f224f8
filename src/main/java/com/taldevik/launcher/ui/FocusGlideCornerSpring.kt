/*
 * Springs corner c to endCorners[i]; focusGlideCornersSpring launches it once for each corner
 * index.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Springs corner c toward endCorners[i]. */
internal suspend fun focusGlideCornerSpring(
    c: Animatable<Float, AnimationVector1D>, endCorners: FloatArray, i: Int,
) {
    // endCorners needs an entry for every corner index.
    c.animateTo(endCorners[i], Motion.sp(0.8f, 600f))
}

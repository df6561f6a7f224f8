/*
 * Starts each item's rise later the higher its index, so a list of items rises as a wave.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

/** Staggered rise. Index-paced for a wave. */
internal suspend fun staggerRise(index: Int, item: Animatable<Float, AnimationVector1D>) {
    // Index 2 waits 380 + 2 × 55 = 490 before going through Motion.ms.
    delay(Motion.ms(380 + index * 55))
    item.animateTo(1f, Motion.tw(220))
}

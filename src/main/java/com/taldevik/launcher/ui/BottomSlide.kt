/*
 * Waits for a Motion.ms delay, then animates bottom to the pill's bottom edge with a Motion.tw
 * spec.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.delay

internal suspend fun BottomSlide(bottom: Animatable<Float, AnimationVector1D>, pill: Rect) {
    delay(Motion.ms(60))
    bottom.animateTo(pill.bottom, Motion.tw(240))
}

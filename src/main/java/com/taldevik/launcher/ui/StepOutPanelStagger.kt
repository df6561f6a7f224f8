package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

// Fades item i in after a delay that grows with its index.
public suspend fun stepOutPanelStagger(i: Int, a: Animatable<Float, AnimationVector1D>) {
    // Index 0 passes 260 and index 3 passes 425; cancelling here skips the fade.
    delay(Motion.ms(i * 55 + 260))
    a.animateTo(1.0f, Motion.tw(220))
}

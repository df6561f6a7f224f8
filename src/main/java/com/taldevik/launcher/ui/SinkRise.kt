package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Shared hero rise: tweens the sink value up to 1. */
internal suspend fun sinkRise(sink: Animatable<Float, AnimationVector1D>) {
    // Suspends until the 260 ms tween finishes or is cancelled.
    sink.animateTo(1f, Motion.tw(260))
}

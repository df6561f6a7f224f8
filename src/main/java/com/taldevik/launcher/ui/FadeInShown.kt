/*
 * Suspends the caller while animating the receiver up to 1 using Motion.tw(220).
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun Animatable<Float, AnimationVector1D>.fadeInShown() {
    animateTo(1f, animationSpec = Motion.tw(220))
}

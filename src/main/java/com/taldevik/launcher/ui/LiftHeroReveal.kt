package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Coordinate the hero reveal. After a short delay, the lip, pull, lift
 * and ride animations run in parallel, while the glow snaps to its
 * peak and then fades out.
 */
internal suspend fun CoroutineScope.liftHeroReveal(
    lipGone: Animatable<Float, AnimationVector1D>,
    pull: Animatable<Float, AnimationVector1D>,
    lift: Animatable<Float, AnimationVector1D>,
    ride: Animatable<Float, AnimationVector1D>,
    hot: Animatable<Float, AnimationVector1D>,
) {
    delay(Motion.ms(120))
    // These jobs run in the receiver scope, so this function returns once they are launched,
    // without waiting for them.
    launch { lipGone.animateTo(1f, Motion.tw(140)) }
    launch { pull.animateTo(0f, Motion.sp(1f, 500f)) }
    launch { lift.animateTo(1f, Motion.sp(0.7f, 380f)) }
    launch { ride.animateTo(1f, Motion.sp(0.7f, 380f)) }

    // Glow pulse: snap the peak in, hold briefly, then fade out.
    launch {
        // snapTo stops any running animation on hot before jumping to 1.
        hot.snapTo(1f)
        delay(Motion.ms(100))
        hot.animateTo(0f, Motion.tw(200))
    }
}

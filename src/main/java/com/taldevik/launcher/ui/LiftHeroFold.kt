package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Exit animation: the tile pieces return to 0 together, then fold and foldTop spring to 1 after staggered delays.
 *  Returns the job of the last-started (foldTop) animation. */
internal suspend fun CoroutineScope.liftHeroFold(
    pieces: List<Animatable<Float, AnimationVector1D>>,
    fold: Animatable<Float, AnimationVector1D>,
    foldTop: Animatable<Float, AnimationVector1D>,
): Job {
    // Tiles fold back together.
    pieces.forEach { p -> launch { p.animateTo(0f, Motion.tw(90)) } }
    // Both delays start together, so foldTop begins 100 after fold.
    launch { delay(Motion.ms(60)); fold.animateTo(1f, Motion.sp(1f, 420f)) }
    // Joining this job waits only for foldTop, not for the pieces or fold.
    return launch {
        delay(Motion.ms(160))
        foldTop.animateTo(1f, Motion.sp(1f, 380f))
    }
}

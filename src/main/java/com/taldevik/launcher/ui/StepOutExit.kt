/*
 * Starts the exit animation in the receiver scope, with each piece fade, the dim fade, the edge
 * and bottom slides and the tint fade in its own child coroutine so they run together.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.StepOutExit(
    pieces: List<Animatable<Float, AnimationVector1D>>,
    dim: Animatable<Float, AnimationVector1D>,
    moving: MutableState<Boolean>,
    edge: Animatable<Float, AnimationVector1D>,
    rest: Float,
    bottom: Animatable<Float, AnimationVector1D>,
    pill: Rect,
    tint: Animatable<Float, AnimationVector1D>,
): Job {
    pieces.forEach { piece -> launch { PieceFade(piece) } }
    launch { DimFade(dim) }
    // Raised before the slides launch; nothing here lowers it again.
    moving.value = true
    launch { EdgeSlide(edge, rest) }
    launch { BottomSlide(bottom, pill) }
    // Only the tint job is returned, so joining it does not wait for the fades or slides.
    return launch { TintFade(tint) }
}

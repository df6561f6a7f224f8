/*
 * Launches the step-out animation as sibling coroutines in the receiver scope and returns nothing,
 * so callers cannot await it directly.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.StepOutSequence(
    pieces: List<Animatable<Float, AnimationVector1D>>,
    dim: Animatable<Float, AnimationVector1D>,
    tint: Animatable<Float, AnimationVector1D>,
    moving: MutableState<Boolean>,
    bottom: Animatable<Float, AnimationVector1D>,
    boxBottom: Float,
    edge: Animatable<Float, AnimationVector1D>,
    out: Float,
) {
    launch { stepOutPanelDim(dim) }
    launch { stepOutPanelTint(tint) }
    // Set before the panel moves start.
    moving.value = true
    val msLand = launch { stepOutPanelDown(bottom, boxBottom) }
    val msEdge = launch { stepOutPanelAcross(edge, out) }
    // Takes the down and across job handles with the moving flag, so those two launches must come
    // first to have handles to pass.
    launch { stepOutPanelJoin(msLand, msEdge, moving) }
    // Each piece gets its list index as order, the first piece 0.
    pieces.forEachIndexed { order, piece -> launch { stepOutPanelStagger(order, piece) } }
}

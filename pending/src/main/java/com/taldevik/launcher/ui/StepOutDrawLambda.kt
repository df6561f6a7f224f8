/*
 * Wraps the step-out panel's drawing inputs in a reusable (DrawScope) -> Unit object. Each
 * invocation forwards all eighteen captured values to drawStepOut, together with the DrawScope it
 * is called with, and the object keeps nothing of its own between calls.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize

/**
 * The Animatable and MutableState arguments are kept as references, so a later draw sees whatever
 * they hold at that moment, while the plain numbers and flags stay fixed at construction.
 */
internal class StepOutDrawLambda(
    private val side: StepSide,
    private val path: Path,
    private val pill: Rect,
    private val dim: Animatable<Float, AnimationVector1D>,
    private val tint: Animatable<Float, AnimationVector1D>,
    private val radius: Float,
    private val inset: Float,
    private val depth: Float,
    private val scale: Float,
    private val open: Boolean,
    private val fill: Long,
    private val stroke: Long,
    private val edge: Animatable<Float, AnimationVector1D>,
    private val shade: Long,
    private val fade: Float,
    private val measuredState: MutableState<IntSize?>,
    private val grownState: MutableState<Boolean>,
    private val alpha: Float,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Arguments are passed by name, so reordering parameters cannot silently swap two values
        // of the same type, such as radius and inset or fill and stroke.
        drawStepOut(
            side = side,
            path = path,
            pill = pill,
            dim = dim,
            tint = tint,
            radius = radius,
            inset = inset,
            depth = depth,
            scale = scale,
            open = open,
            fill = fill,
            stroke = stroke,
            edge = edge,
            shade = shade,
            fade = fade,
            measuredState = measuredState,
            grownState = grownState,
            alpha = alpha,
            drawScope = drawScope,
        )
    }
}

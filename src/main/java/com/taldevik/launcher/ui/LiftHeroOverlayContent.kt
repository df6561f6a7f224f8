/*
 * Passes the overlay its box scope and a function that reads the sink animation, so the overlay
 * can get the value each time it needs it.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable

/** Draws [overlay] in [scope], passing it the current value of [sink]. */
internal class LiftHeroOverlayContent(
    private val overlay: @Composable BoxWithConstraintsScope.(sinkFraction: () -> Float) -> Unit,
    private val scope: BoxWithConstraintsScope,
    private val sink: Animatable<Float, AnimationVector1D>,
) {
    /**
     * The lambda reads sink.value each time it is called, which gives the current animated value
     * at that moment.
     */
    @Composable
    fun Content() = overlay(scope, { sink.value })
}

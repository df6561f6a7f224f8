package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Keyed slide of the detail pane: the content for [targetState] slides
 * vertically by 16dp times the current travel value while fading, over 240 ms.
 */
internal class DetailSlideTransition(
    private val targetState: String,
    private val density: Density,
    private val travel: MutableIntState
) {
    @Composable
    operator fun invoke(
        body: @Composable (String) -> Unit,
    ) {
        val state = targetState
        // Transition spec, remembered per density
        // Only density keys the spec. travel is read inside the lambda each time a transition
        // starts, so its latest value is used without re-creating the spec.
        val spec: AnimatedContentTransitionScope<String>.() -> ContentTransform = remember(density) {
            { travelTransition(density, travel, this) }
        }
        // "layerRows" labels this transition for tooling.
        AnimatedContent(
            state,
            transitionSpec = spec,
            label = "layerRows",
        ) { k -> DetailSlideContent(body)(this, k) }
    }

    /** Vertical slide by 16dp per travel step combined with a fade, both over 240 ms. */
    private fun travelTransition(
        density: Density,
        state: MutableIntState,
        scope: AnimatedContentTransitionScope<String>
    ): ContentTransform {
        // Read once when the transition is built, so a running transition keeps this travel even
        // if the state changes mid-animation.
        val t: Int = state.intValue
        // Example: at density 2.0, 16dp is 32px. With travel 1 the new content enters from 32px
        // below and the old leaves 32px upward. Travel -1 reverses both, and travel 0 only fades.
        val offset: Int = density.run { 16.dp.roundToPx() }
        return slideInVertically(
            animationSpec = Motion.tw(240),
            initialOffsetY = { it -> offset * t }
        )
            .plus(fadeIn(animationSpec = Motion.tw(240))) togetherWith
            // The exit offset is negated so old and new content move in the same direction.
            slideOutVertically(
                animationSpec = Motion.tw(240),
                targetOffsetY = { it -> -offset * t }
            )
                .plus(fadeOut(animationSpec = Motion.tw(240)))
    }
}

package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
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
) : Function3<Function3<String, Composer, Int, Unit>, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        body: Function3<String, Composer, Int, Unit>,
        composer: Composer,
        i: Int
    ) {
        var i: Int = i
        if ((i and 6) == 0) {
            // body is a lambda, so it is compared by instance; the result sets 4 (changed) or 2
            // (unchanged).
            i = i or (if (composer.changedInstance(body)) 4 else 2)
        }
        // Skipped only when body is unchanged and no force bit is set.
        if ((i and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1017451559,
                    i,
                    -1,
                    "com.taldevik.launcher.ui.ComponentsPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ComponentsPage.kt:689)"
                )
            }
            val state = targetState
            // Transition spec, remembered per density
            composer.startReplaceableGroup(647263094)
            // Only density keys the spec. travel is read inside the lambda each time a transition
            // starts, so its latest value is used without re-creating the spec.
            val changed = composer.changed(density)
            var spec = composer.rememberedValue()
            if (changed || spec === Composer.Empty) {
                spec = { scope: AnimatedContentTransitionScope<String> ->
                    travelTransition(density, travel, scope)
                }
                composer.updateRememberedValue(spec)
            }
            composer.endReplaceableGroup()
            // "layerRows" labels this transition for tooling. The content key 1892288337 matches
            // DetailSlideContent's trace key.
            AnimatedContent(
                state,
                null,
                spec as AnimatedContentTransitionScope<String>.() -> ContentTransform,
                null,
                "layerRows",
                null,
                composableLambda(
                    composer,
                    1892288337,
                    true,
                    DetailSlideContent(body)
                ),
                composer,
                1597440,
                42
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /** Vertical slide by 16dp per travel step combined with a fade, both over 240 ms. */
    private fun travelTransition(
        density: Density,
        state: MutableIntState,
        scope: AnimatedContentTransitionScope<String>
    ): ContentTransform {
        // Read once when the transition is built, so a running transition keeps this travel even
        // if the state changes mid-animation.
        val t: Int = travelOf(state)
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

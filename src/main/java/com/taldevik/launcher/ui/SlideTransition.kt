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

/** Slides between the rows of each layer as [l] changes. */
@Composable
private fun SlideTransition(
    l: String,
    density: Density,
    travel: MutableIntState,
    body: @Composable (String) -> Unit,
) {
        // Vertical slide of 16dp whose direction is read from the travel state each
        // time a transition starts; the spec is rebuilt only when the density changes.
        val transition = remember(density) {
            fun AnimatedContentTransitionScope<String>.(): ContentTransform {
                val direction = travel.intValue
                val distance = with(density) { 16.dp.roundToPx() }
                // With direction 1 and density 2, distance is 32px: new rows enter from 32px below
                // while old rows leave 32px upward. Direction -1 reverses both, and 0 leaves only
                // the 240ms fade.
                return (slideInVertically(Motion.tw(240)) { distance * direction } + fadeIn(Motion.tw(240))) togetherWith
                    (slideOutVertically(Motion.tw(240)) { -distance * direction } + fadeOut(Motion.tw(240)))
            }
        }
        AnimatedContent(
            targetState = l,
            transitionSpec = transition,
            label = "layerRows",
        ) { k -> body(k) }
}

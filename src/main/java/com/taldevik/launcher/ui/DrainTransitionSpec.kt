package com.taldevik.launcher.ui

import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.snap
import androidx.compose.runtime.Composable

/**
 * Transition spec for the pane's fade: a slow tween on exit when the pane
 * drains, otherwise a snap.
 */
private class DrainTransitionSpec(
    private val drains: Boolean,
) {
    /**
     * Only the exit segment (target PostExit) of a draining pane gets Motion.tw(900). Entering,
     * and exits that don't drain, snap at once.
     */
    @Composable
    operator fun invoke(
        segment: androidx.compose.animation.core.Transition.Segment<EnterExitState>,
    ): androidx.compose.animation.core.FiniteAnimationSpec<Float> =
        if (segment.targetState == EnterExitState.PostExit && drains) Motion.tw(900) else snap()
}

package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterExitState
import androidx.compose.runtime.Composable

/** Per-pane content of the AnimatedContent; a pane that is exiting gets no front focus. */
private class StoresPaneContent(
    private val scroll: androidx.compose.foundation.ScrollState,
    private val frontState: FrontEndState,
    private val actions: FrontEndActions,
    private val grids: HashMap<PaneKey, androidx.compose.foundation.lazy.grid.LazyGridState>,
    private val queryState: androidx.compose.runtime.MutableState<String>,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val openGameState: androidx.compose.runtime.MutableState<String>,
    private val viewportHState: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.Dp>,
    private val lastOpenedState: androidx.compose.runtime.MutableState<String>,
    private val focusMoveState: androidx.compose.runtime.MutableState<Pair<String, Int>>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, k: PaneKey) {
        // AnimatedContent composes the old and new panes together during a switch; only the
        // outgoing one targets PostExit.
        val tabExiting = scope.transition.targetState == EnterExitState.PostExit
        // A null focus keeps the exiting pane from claiming front focus.
        val tabFocus = if (tabExiting) null else localFrontFocus.current
        // This override applies to this pane's body only; the incoming pane keeps the outer value.
        androidx.compose.runtime.CompositionLocalProvider(localFrontFocus provides tabFocus) {
            StoresPaneBody(tabExiting, k, scroll, frontState, actions, grids, queryState, focusManager, openGameState, viewportHState, lastOpenedState, focusMoveState)
        }
    }
}

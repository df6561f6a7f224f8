package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterExitState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Dp
import java.util.HashMap

/**
 * Content of a store pane inside the pane AnimatedContent. The pane that is
 * transitioning out gets no front focus, so it can't take focus while leaving.
 */
internal class StoresPaneFrame(
    private val scroll: ScrollState,
    private val frontState: FrontEndState,
    private val actions: FrontEndActions,
    private val grids: HashMap<PaneKey, LazyGridState>,
    private val query: MutableState<String>,
    private val focusManager: FocusManager,
    private val openGame: MutableState<String?>,
    private val viewportH: MutableState<Dp>,
    private val lastOpened: MutableState<String?>,
    private val focusMove: MutableState<Pair<String, Int>?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, k: PaneKey) {
        // True while this pane's transition targets PostExit, so the pane is on its way out.
        val entering = scope.transition.targetState == EnterExitState.PostExit
        // A leaving pane gets null; any other pane passes the outer focus through unchanged.
        val focus = if (entering) null else LocalFrontFocus.current
        // The override covers the whole body subtree, so nested readers of LocalFrontFocus also
        // see the null.
        CompositionLocalProvider(LocalFrontFocus provides focus) {
            StoresPaneBody(
                entering, k, scroll, frontState, actions, grids, query, focusManager, openGame,
                viewportH, lastOpened, focusMove,
            )
        }
    }
}

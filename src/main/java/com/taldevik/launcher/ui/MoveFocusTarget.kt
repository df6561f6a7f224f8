package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reveals the destination row of a grid move, then moves focus onto `target`.
 * The reveal is launched (concurrent, not awaited), so the focus move does not
 * wait for it to finish.
 */
internal suspend fun CoroutineScope.moveFocusTarget(
    grid: LazyGridState,
    current: Int,
    to: Int,
    dy: Int,
    gap: Float,
    focus: FrontFocus,
    target: String,
) {
    // The reveal runs alongside the focus move, so the focus move starts even while the row is
    // still scrolling into view.
    launch { grid.revealRow(current, to, dy, gap) }
    // If target has no requester in focus.items, FocusRequester.Default is passed instead.
    focusWithinFrames({ focus.last == target }, { focus.items[target] ?: FocusRequester.Default })
}

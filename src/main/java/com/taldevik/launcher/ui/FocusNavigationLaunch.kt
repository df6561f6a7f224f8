/*
 * Runs a row reveal and a focus attempt for one target card key at the same time.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FocusNavigationLaunch(
    private val grid: LazyGridState,
    private val headerItems: Int,
    private val index: Int,
    private val targetIndex: Int,
    private val direction: Int,
    private val density: Density,
    private val focus: FrontFocus,
    private val target: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Scroll the target row into view while waiting for its card to become focusable.
        scope.launch { RevealRowAction(grid, headerItems, index, targetIndex, direction, density)() }
        focusWithinFrames(
            { focus.last == target },
            { focus.items[target] ?: FocusRequester.Default },
        )
    }
}

/*
 * Scrolls the grid to an entry shifted by leadItems, then focuses that entry's item, but only
 * while moves[0] still equals mine.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun revealAndFocus(
    grid: LazyGridState,
    to: Int,
    leadItems: Int,
    moves: IntArray,
    mine: Int,
    aim: Array<String?>,
    front: FrontFocus,
    id: String,
) {
    try {
        reveal(grid, to + leadItems)
        if (moves[0] == mine) {
            focusSoon { front.items.getValue(id) }
        }
    } finally {
        // Runs even if the scroll throws or is cancelled.
        if (moves[0] == mine) {
            aim[0] = null
        }
    }
}

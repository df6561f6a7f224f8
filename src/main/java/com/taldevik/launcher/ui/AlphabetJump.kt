/*
 * Jumps the grid without animation; position 0 shows the very top, and other positions skip past
 * leadItems.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun alphabetJump(grid: LazyGridState, at: Int, leadItems: Int) {
    val target = if (at == 0) 0 else leadItems + at
    grid.scrollToItem(target)
}

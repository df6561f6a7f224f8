/*
 * Makes one revealRow call on the grid, passing the current card's grid index, the target index,
 * the direction and a 10 dp value in pixels.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

internal class RevealRowAction(
    private val grid: LazyGridState,
    private val headerItems: Int,
    private val index: Int,
    private val targetIndex: Int,
    private val direction: Int,
    private val density: Density,
) : suspend () -> Unit {
    override suspend fun invoke() {
        grid.revealRow(
            headerItems + index,
            targetIndex,
            direction,
            with(density) { 10.dp.toPx() },
        )
    }
}

package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Grid cells whose column count comes from [libraryColumns] for [base] and [level];
 * leftover pixels go one each to the first columns.
 */
internal class LevelCells(
    private val base: Dp,
    private val level: Int,
) : GridCells {
    override fun Density.calculateCrossAxisCellSizes(availableSize: Int, spacing: Int): List<Int> {
        val baseLevel = base.roundToPx()
        val columns = libraryColumns(availableSize, baseLevel, spacing, level)
        // The span excludes the gaps between columns. At 1000px, spacing 10 and 3 columns, the
        // span is 980, giving cells of 327, 327 and 326.
        val span = (availableSize - spacing * (columns - 1)).coerceAtLeast(0)
        return List(columns) { index -> span / columns + if (index < span % columns) 1 else 0 }
    }

    /**
     * Equal base and level give equal cells, so a fresh instance on recomposition counts as
     * unchanged.
     */
    override fun equals(other: Any?): Boolean = other is LevelCells && other.base == base && other.level == level

    override fun hashCode(): Int = base.hashCode() * 31 + level
}

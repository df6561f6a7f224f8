package com.taldevik.launcher.ui

/**
 * The tile index reached by stepping one [direction] step (+1 down, -1 up) in a grid without walking off its
 * edges, or null at a boundary. A flat grid is a plain step of [columns]; [split] > 0 marks the boundary between
 * two stacked grids. A step that crosses between them lands in the neighbouring column, clamped to the row end.
 */
fun storeGridNeighbor(index: Int, count: Int, columns: Int, direction: Int, split: Int = 0): Int? {
    if (index !in 0 until count || columns < 1 || direction !in listOf(-1, 1)) return null
    // A stacked layout (two grids whose boundary is `split`) must not be crossed by a plain step of `columns`.
    // Stepping onto the other grid has to land in the right column while walking off the first grid's
    // last row (and the reverse), clamping to the other grid's last tile when it's shorter.
    if (split in 1 until count) {
        val top = index < split
        val gridStart = if (top) 0 else split
        val gridEnd = if (top) split else count
        val col = (index - gridStart) % columns
        val stay = index + columns * direction
        if (stay in gridStart until gridEnd) return stay
        // Walking down off the top grid keeps the column, clamped to the bottom grid's last tile:
        // split 5, count 7, column 2 lands on 5 + min(2, 1) = 6.
        return if (top && direction > 0) split + col.coerceAtMost(count - split - 1)
        else if (!top && direction < 0) {
            val localMax = split - 1
            // Only the bottom grid's first row can step up. With split 5 and columns 3, the top's
            // last row starts at 3 and ends at column 1, so column 2 lands on 4.
            if ((index - gridStart) < columns) (localMax / columns) * columns + col.coerceAtMost(localMax % columns)
            else null
        } else null
    }
    val next = index + direction * columns
    return next.takeIf { it in 0 until count }
}

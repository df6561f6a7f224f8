package com.taldevik.launcher.ui

/**
 * Decides which items fit a fixed-capacity strip, keeping the budget filled by
 * priority rather than by position. Items are admitted in priority order until
 * the next one would overflow; a lower-priority item never displaces a
 * higher-priority one. The result is indexed by the caller's items
 * (true = rendered).
 *
 * @param widths each item's width in the measurement unit (e.g. dp ints, or px)
 * @param priorities lower value = more important; ties keep caller order
 * @param spacing gap between adjacent items, in the same unit
 * @param maxWidth total capacity in the same unit
 */
fun fitByPriority(widths: IntArray, priorities: IntArray, spacing: Int, maxWidth: Int): BooleanArray {
    val fits = BooleanArray(widths.size)
    var used = 0
    var count = 0
    // Indices sorted by priority, ties by original index. Example: widths 40,30,50, priorities
    // 1,0,2, spacing 8, max 80 admits 30, then 40 (78 used), then stops.
    for (index in widths.indices.sortedWith(compareBy({ priorities[it] }, { it }))) {
        val gap = if (count > 0) spacing else 0
        // Stops at the first overflow instead of skipping, so a narrower lower-priority item is
        // never admitted after it.
        if (used + gap + widths[index] > maxWidth) break
        used += gap + widths[index]
        fits[index] = true
        count++
    }
    return fits
}

package com.taldevik.launcher.input

/**
 * Snap an element to the screen's and the other elements' edges and centres within the
 * thresholds. The result also carries the guide line snapped to on each axis, or `null`.
 */
internal fun snapSurfaceElement(
    element: InputSurfaceElement,
    others: List<InputSurfaceElement>,
    thresholdX: Float,
    thresholdY: Float,
    /** bit set of dragged edges: 1 left, 2 right, 4 top, 8 bottom; 0 moves the whole element */
    corner: Int = 0,
): SurfaceSnapResult {
    val xLines = buildList {
        add(0f); add(0.5f); add(1f)
        for (other in others) {
            add(other.x)
            add(other.x + other.width / 2f)
            add(other.x + other.width)
        }
    }
    val yLines = buildList {
        add(0f); add(0.5f); add(1f)
        for (other in others) {
            add(other.y)
            add(other.y + other.height / 2f)
            add(other.y + other.height)
        }
    }
    // Bit 1 snaps only the left edge and bit 2 only the right; the opposite edge stays put.
    val horizontal = snapAxis(
        element.x,
        element.width,
        xLines,
        thresholdX,
        corner and 1 != 0,
        corner and 2 != 0,
    )
    val vertical = snapAxis(
        element.y,
        element.height,
        yLines,
        thresholdY,
        corner and 4 != 0,
        corner and 8 != 0,
    )
    val snapped = element.copy(
        x = horizontal.first,
        y = vertical.first,
        width = horizontal.second,
        height = vertical.second,
    ).bounded()
    return SurfaceSnapResult(snapped, horizontal.third, vertical.third)
}

/** Snaps one axis; returns the new position, the new size and the line snapped to, or `null`. */
private fun snapAxis(
    position: Float,
    size: Float,
    lines: List<Float>,
    threshold: Float,
    anchorStart: Boolean,
    anchorEnd: Boolean,
): Triple<Float, Float, Float?> {
    val candidates = buildList {
        // When both edges of an axis are flagged, the start edge wins.
        val offsets = when {
            anchorStart -> listOf(0f)
            anchorEnd -> listOf(size)
            else -> listOf(0f, size / 2f, size)
        }
        for (offset in offsets) {
            for (line in lines) {
                add(Triple(line - position - offset, line, offset))
            }
        }
    }
    // Ties keep the earliest candidate. Example: position 0.48, size 0.1, threshold 0.03: the
    // start edge is 0.02 from 0.5 and the centre 0.03, so the start snaps to 0.5.
    val best = candidates.filter { kotlin.math.abs(it.first) <= threshold }
        .minByOrNull { kotlin.math.abs(it.first) }
    if (best == null) return Triple(position, size, null)
    val start = if (anchorEnd) position else position + best.first
    val extent = if (anchorStart) size - best.first else if (anchorEnd) size + best.first else size
    // A snap that would leave the screen or fall under 0.03 is dropped whole; 1.00001 absorbs
    // float rounding at the far edge.
    if (start < 0f || extent < 0.03f || start + extent > 1.00001f) {
        return Triple(position, size, null)
    }
    return Triple(start.coerceAtLeast(0f), extent, best.second)
}

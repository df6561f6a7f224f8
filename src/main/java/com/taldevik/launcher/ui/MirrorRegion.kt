package com.taldevik.launcher.ui

import android.graphics.RectF
import kotlin.math.roundToInt

/**
 * The output capture region: a sub-rectangle of the source, in normalised coordinates.
 */
object MirrorRegion {

    /** Smallest region side either way, so it can't collapse to a sliver. */
    const val MIN_SIZE = 0.02f

    /** Parse a "left,top,right,bottom" string; null if malformed. */
    fun parse(text: String?): RectF? {
        if (text == null) return null
        val parts = text.split(',')
            .mapNotNull { it.trim().toFloatOrNull() }
        if (parts.size != 4) return null
        return normalize(parts[0], parts[1], parts[2], parts[3])
    }

    /** Render a region as the "left,top,right,bottom" form [parse] reads back. */
    fun format(r: RectF): String = listOf(r.left, r.top, r.right, r.bottom).joinToString(",") { "$it" }

    /**
     * Build a region from two corners, clamping to [0,1]. Returns null if either side is smaller
     * than [MIN_SIZE] after clamping.
     */
    fun normalize(x0: Float, y0: Float, x1: Float, y1: Float): RectF? {
        val l = minOf(x0, x1).coerceIn(0f, 1f)
        val t = minOf(y0, y1).coerceIn(0f, 1f)
        val r = maxOf(x0, x1).coerceIn(0f, 1f)
        val b = maxOf(y0, y1).coerceIn(0f, 1f)
        val rect = RectF(l, t, r, b)
        // The negated >= also rejects NaN sides, since every comparison with NaN is false.
        if (!(rect.width() >= MIN_SIZE) || !(rect.height() >= MIN_SIZE)) return null
        return rect
    }

    /**
     * Output (width, height) for a region's aspect given the source `sourceAspect` (w/h): the
     * region's own aspect, scaled to a `longest`-pixel long edge.
     */
    fun outputSize(r: RectF, sourceAspect: Float, longest: Int): Pair<Int, Int> {
        // Width is scaled into source proportions: a 0.5×0.5 region at aspect 16/9 gives w≈0.889,
        // h=0.5, so longest 1280 yields 1280×720.
        val w = r.width() * sourceAspect
        val h = r.height()
        return if (w >= h) {
            // Never below one pixel, even for extreme aspects.
            longest to maxOf(1, (longest * h / w).roundToInt())
        } else {
            maxOf(1, (longest * w / h).roundToInt()) to longest
        }
    }
}

package com.taldevik.launcher.core

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Lightweight (w,h) pair. */
typealias Size2 = Pair<Int, Int>

/**
 * Per-game render-resolution policy.
 *
 * A choice is either a [Fixed] window size (e.g. `1920x1080`) or a [Scaled]
 * factor of the display output (`/2` = half the output width/height). Scaled is
 * device/display-relative, so it is resolved against the output rather than
 * being stored as a pixel size.
 *
 * `null` means "Default".
 */
object GameResolution {
    sealed interface Choice
    /** An exact window size, baked as-is. */
    data class Fixed(val width: Int, val height: Int) : Choice
    /** output / [scale] on each axis, resolved against the output. */
    data class Scaled(val scale: Float) : Choice

    data class Aspect(val label: String, val sizes: List<Fixed>)

    /** Common PC aspect ratios, each with its preset sizes in ascending order. */
    val aspects: List<Aspect> = listOf(
        Aspect("16:9", listOf(
            Fixed(960, 540), Fixed(1280, 720), Fixed(1600, 900),
            Fixed(1920, 1080), Fixed(2560, 1440))),
        Aspect("16:10", listOf(
            Fixed(1280, 800), Fixed(1440, 900), Fixed(1680, 1050),
            Fixed(1920, 1200), Fixed(2560, 1600))),
        Aspect("4:3", listOf(
            Fixed(640, 480), Fixed(800, 600), Fixed(1024, 768),
            Fixed(1280, 960), Fixed(1440, 1080))))

    /** Downscale factors for the [Scaled] option, ascending. */
    val scales: List<Float> = listOf(1.5f, 2.0f, 3.0f)

    /** Clears the lowest bit, flooring to an even value. */
    private fun evenFloor(v: Int): Int = v and 1.inv()

    private const val SCALED_PREFIX = "/"
    const val MIN_WIDTH = 320
    const val MIN_HEIGHT = 240
    const val MAX_SIDE = 7680

    fun valid(w: Int, h: Int): Boolean =
        w in MIN_WIDTH..MAX_SIDE && h in MIN_HEIGHT..MAX_SIDE

    /**
     * Parses a stored value. Returns null for null/blank/malformed.
     * Accepts a bare downscale factor (`/2`) as [Scaled], otherwise `WxH` as
     * [Fixed] — but only one within the sane [valid]ity bounds.
     */
    fun parse(value: String?): Choice? {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.startsWith(SCALED_PREFIX)) {
            val scale = trimmed.removePrefix(SCALED_PREFIX).toFloatOrNull()
                ?: return null
            return if (scale > 1f && scale <= 8f) Scaled(scale) else null
        }
        val parts = trimmed.split('x', 'X').map { it.trim().toIntOrNull() }
        if (parts.size != 2) return null
        val (w, h) = parts
        return if (w != null && h != null && valid(w, h)) Fixed(evenFloor(w), evenFloor(h)) else null
    }

    fun format(choice: Choice): String = when (choice) {
        is Fixed -> "${choice.width}x${choice.height}"
        is Scaled -> "$SCALED_PREFIX${formatScale(choice.scale)}"
    }

    /** Rounds to one decimal and trims a trailing ".0" so `/2.0` is written `/2`. */
    fun formatScale(scale: Float): String {
        val rounded = Math.round(scale * 10) / 10f
        return if (rounded % 1f == 0f) rounded.toInt().toString() else rounded.toString()
    }

    /**
     * Resolves [choice] to a concrete window size given the display [output].
     * A [Fixed] ignores [output]; a [Scaled] divides it by the factor (kept at
     * least the minimum size, floored to even).
     */
    fun resolve(choice: Choice, output: Size2): Size2 = when (choice) {
        is Fixed -> choice.width to choice.height
        is Scaled -> {
            val f = choice.scale
            evenFloor(Math.round(output.first / f).coerceAtLeast(MIN_WIDTH)) to
                evenFloor(Math.round(output.second / f).coerceAtLeast(MIN_HEIGHT))
        }
    }

    /**
     * Reduced form of [width]x[height] over its GCD, but only when the result
     * reads cleanly (≤ 32 on the width side); otherwise a two-decimal ratio
     * (e.g. `1.78`).
     *
     * The panel rect can be off the true ratio by a pixel or two, which blows
     * the reduction up to large ratios, so snap to the nearest canonical label
     * first (and to `21:9` for the ultrawide family).
     */
    fun aspectLabel(width: Int, height: Int): String {
        if (width <= 0 || height <= 0) return ""
        val ratio = width.toFloat() / height.toFloat()
        aspects.firstOrNull { agg ->
            val (aw, ah) = agg.label.split(':').map { it.toFloat() }
            abs(ratio - aw / ah) < 0.02f
        }?.let { return it.label }
        if (abs(ratio - 64f / 27f) < 0.04f || abs(ratio - 7f / 3f) < 0.04f)
            return "21:9"
        val g = gcd(width, height)
        val ratioA = width / g
        val ratioB = height / g
        return if (ratioA <= 32) "$ratioA:$ratioB" else "%.2f".format(Locale.ROOT, ratio)
    }

    /**
     * Sizes of [aspect] that fit inside [panel] in either orientation; falls
     * back to the smallest entry when none fits.
     */
    fun sizesFor(aspect: Aspect, panel: Size2): List<Fixed> {
        val long = max(panel.first, panel.second)
        val short = min(panel.first, panel.second)
        return aspect.sizes.filter { it.width <= long && it.height <= short }
            .ifEmpty { aspect.sizes.take(1) }
    }

    private tailrec fun gcd(a: Int, b: Int): Int =
        if (b == 0) a else gcd(b, a % b)
}

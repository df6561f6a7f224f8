package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import com.taldevik.launcher.R
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Colour maths for the launcher's themes: HSV conversion, hex parsing, contrast checks and deriving a
 * [Palette] from one or two seed colours.
 */
object ThemeColors {
    /** WCAG AA contrast ratio that every accent colour must reach against the chosen ink. */
    const val MIN_CONTRAST: Float = 4.5f

    /** Luminance below which [readable] brightens a colour. */
    private const val MIN_LUMINANCE: Float = 0.10f

    /** Dark ink, used instead of white when it contrasts better with the palette's colours. */
    private val DARK_INK = Color(0xFF03111F)

    // region HSV

    class Hsv(val h: Float, val s: Float, val v: Float)

    /** RGB (0xAARRGGBB) → HSV. */
    fun toHsv(argb: Int): Hsv {
        val r = ((argb shr 16) and 0xFF) / 255f
        val g = ((argb shr 8) and 0xFF) / 255f
        val b = (argb and 0xFF) / 255f
        val mx = maxOf(r, g, b)
        val mn = minOf(r, g, b)
        val d = mx - mn
        // Neutrals have no defined hue; record 0.
        val h = when {
            d == 0f -> 0f
            // Kotlin's % keeps the dividend's sign, so this can be negative when b > g; the wrap
            // below adds 360, e.g. -30 becomes 330.
            mx == r -> 60f * (((g - b) / d) % 6f)
            mx == g -> 60f * (((b - r) / d) + 2f)
            else -> 60f * (((r - g) / d) + 4f)
        }.let { if (it < 0f) it + 360f else it }
        // Black has mx == 0; returning 0 here avoids dividing by zero.
        val s = if (mx == 0f) 0f else d / mx
        return Hsv(h, s, mx)
    }

    /** HSV → 0xAARRGGBB (opaque). H is wrapped into [0,360), S & V are clamped to [0,1]. */
    fun fromHsv(h: Float, s: Float, v: Float): Int {
        // Normalise hue into [0,360) before handing it to Color.hsv.
        val hue = h % 360f
        // Keeps the hue passed to Color.hsv within [0,360).
        return Color.hsv(if (hue < 0f) hue + 360f else hue, s.coerceIn(0f, 1f), v.coerceIn(0f, 1f)).toArgb()
    }

    // endregion

    // region hex

    /** 0xAARRGGBB → "#RRGGBB" (alpha dropped). */
    fun hex(argb: Int): String = "#%06X".format(argb and 0xFFFFFF)

    /**
     * Parse "#RGB" or "#RRGGBB" (leading # optional, case-insensitive) to 0xFFRRGGBB. Returns null if it
     * isn't a valid 3/6-digit hex string.
     */
    fun parseHex(text: String): Int? {
        val hexChars = text.trim().removePrefix("#")
        // An empty string passes this check but is rejected by the length check below.
        if (!hexChars.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        val full = when (hexChars.length) {
            3 -> hexChars.map { "$it$it" }.joinToString("") // #RGB → #RRGGBB
            6 -> hexChars
            else -> return null
        }
        // At most six hex digits (0xFFFFFF) fit in an Int, and OR-ing in the alpha byte makes the
        // result opaque.
        return (0xFF000000.toInt()) or full.toInt(16)
    }

    // endregion

    // region readable

    /**
     * Return [argb] (made opaque) if it has enough luminance, otherwise a brighter colour with the same
     * hue — brighten first, then drop saturation only if it's still too dark.
     */
    fun readable(argb: Int): Int {
        val base = Color(argb)
        // Keeps the RGB but forces full alpha, so the result is always opaque.
        if (base.luminance() >= MIN_LUMINANCE) return 0xFF000000.toInt() or (argb and 0xFFFFFF)
        val hsv = toHsv(argb)
        var v = hsv.v
        val s = hsv.s
        var out = argb
        // With steps of 0.04 and clamping at 1, this ends after at most 25 steps.
        while (v < 1f && Color(out).luminance() < MIN_LUMINANCE) {
            v = min(1f, v + 0.04f)
            out = fromHsv(hsv.h, s, v)
        }
        var sat = s
        // At v = 1 and saturation 0 the colour is white, so this loop always ends once saturation
        // hits 0.
        while (sat > 0f && Color(out).luminance() < MIN_LUMINANCE) {
            sat = max(0f, sat - 0.04f)
            out = fromHsv(hsv.h, sat, v)
        }
        return out
    }

    // endregion

    // region derive

    /**
     * A colour with [primary]'s hue at the given [brightness]. The [saturation] is scaled by how saturated
     * [primary] is, reaching the full value once the seed's saturation is 0.35 or more, so pale seeds give
     * faint tints.
     */
    fun tint(primary: Int, saturation: Float, brightness: Float): Color {
        val hsv = toHsv(primary)
        // Example: seed saturation 0.2 gives vivid ≈ 0.571, so a requested 0.5 becomes ≈ 0.286.
        val vivid = (hsv.s / 0.35f).coerceIn(0f, 1f)
        return Color(fromHsv(hsv.h, saturation * vivid, brightness))
    }

    // endregion

    // region palette

    /** WCAG contrast ratio between two colours (≥ 1). */
    internal fun contrast(a: Color, b: Color): Float {
        val la = a.luminance()
        val lb = b.luminance()
        // Ranges from 1 (equal luminance) to 21 (black against white: 1.05 / 0.05).
        return (maxOf(la, lb) + 0.05f) / (minOf(la, lb) + 0.05f)
    }

    /** Pick the ink (dark or white) whose worst contrast against the two colours is higher; ties go to dark. */
    internal fun inkFor(first: Int, second: Int): Color {
        // Worst contrast of the ink against either colour.
        fun worst(ink: Color): Float =
            min(contrast(ink, Color(first)), contrast(ink, Color(second)))

        val light = Color.White
        // Using >= means a tie picks DARK_INK.
        return if (worst(DARK_INK) >= worst(light)) DARK_INK else light
    }

    /**
     * Step [argb] until it reaches [MIN_CONTRAST] against [ink] — lighter against the dark ink, darker
     * against white ink.
     */
    private fun fitTo(ink: Color, argb: Int): Int {
        fun short(color: Int): Boolean = contrast(ink, Color(color)) < MIN_CONTRAST

        if (!short(argb)) return argb
        val hsv = toHsv(argb)
        var v = hsv.v
        var s = hsv.s
        var out = argb
        // inkFor only returns DARK_INK or white, so anything that isn't DARK_INK is treated as
        // white.
        if (ink == DARK_INK) {
            // Need a lighter colour against dark ink: brighten, then drop saturation.
            while (v < 1f && short(out)) { v = min(1f, v + 0.04f); out = fromHsv(hsv.h, s, v) }
            while (s > 0f && short(out)) { s = max(0f, s - 0.04f); out = fromHsv(hsv.h, s, v) }
        } else {
            // Need a darker colour against white ink: darken only, keeping the saturation.
            while (v > 0f && short(out)) { v = max(0f, v - 0.04f); out = fromHsv(hsv.h, s, v) }
        }
        return out
    }

    /** Opaque colour at [fraction] along the linear RGB blend from [first] to [second]. */
    private fun gradientColor(first: Int, second: Int, fraction: Float): Int {
        fun channel(shift: Int): Int {
            val a = (first shr shift) and 0xFF
            val b = (second shr shift) and 0xFF
            // Example: a = 0x20 (32), b = 0xE0 (224), fraction 0.5 gives 32 + 96 = 128.
            return (a + (b - a) * fraction).roundToInt().coerceIn(0, 255)
        }

        return 0xFF000000.toInt() or
            (channel(16) shl 16) or
            (channel(8) shl 8) or
            channel(0)
    }

    /** True when all 33 sampled points of the two-stop gradient reach a contrast of 4.52 against [ink]. */
    private fun gradientFits(ink: Color, first: Int, second: Int): Boolean {
        // 0..32 is inclusive, so both stops (fraction 0 and 1) are sampled along with 31 points
        // between them.
        for (step in 0..32) {
            val fraction = step / 32f
            // The per-point floor is slightly stricter than MIN_CONTRAST.
            if (contrast(ink, Color(gradientColor(first, second, fraction))) < 4.52f) return false
        }
        return true
    }

    /**
     * Push [argb] a small step away from [ink]: brighter (then less saturated) for the dark ink, darker for
     * white ink.
     */
    private fun moveTowardContrast(ink: Color, argb: Int): Int {
        val hsv = toHsv(argb)
        return when {
            // Brighten before desaturating, in the same order as fitTo.
            ink == DARK_INK && hsv.v < 1f -> fromHsv(hsv.h, hsv.s, min(1f, hsv.v + 0.04f))
            ink == DARK_INK && hsv.s > 0f -> fromHsv(hsv.h, max(0f, hsv.s - 0.04f), hsv.v)
            ink != DARK_INK -> fromHsv(hsv.h, hsv.s, max(0f, hsv.v - 0.04f))
            else -> argb
        }
    }

    /**
     * A palette derived from a two-colour gradient. The surface ramp is tinted from [primary]; both stops
     * are adjusted until the whole gradient between them contrasts with the chosen ink.
     */
    fun palette(primary: Int, secondary: Int, label: Int, detail: Int, id: String = "gradient"): Palette {
        // Stops are made readable before the ink is chosen, so the ink matches the colours that
        // are actually used.
        var half = readable(primary)
        var half2 = readable(secondary)
        // One ink (dark or white) for the whole gradient.
        val ink = inkFor(half, half2)
        // First fit each stop on its own, then nudge both until every point between them fits.
        half = fitTo(ink, half)
        // The loop below only checks the blend; each stop already meets the floor on its own at
        // this point.
        half2 = fitTo(ink, half2)
        while (!gradientFits(ink, half, half2)) {
            val a = moveTowardContrast(ink, half)
            val b = moveTowardContrast(ink, half2)
            // Nothing could move → the floor cannot be met; stop rather than spin.
            if (a == half && b == half2) break
            half = a
            half2 = b
        }
        return Palette(
            id,
            label,
            detail,
            tint(half, 0.50f, 0.045f),
            tint(half, 0.45f, 0.075f),
            tint(half, 0.42f, 0.115f),
            tint(half, 0.40f, 0.160f),
            tint(half, 0.36f, 0.220f),
            tint(half, 0.05f, 0.970f),
            tint(half, 0.16f, 0.680f),
            Color(half),
            Color(half2),
            ink,
            Color(half),
            Color(0xFF4CD37F),
        )
    }

    fun trueBlack(highlight: Int): Palette {
        val half = readable(highlight)
        // Passing the same colour twice picks the ink for that single colour.
        val ink = inkFor(half, half)
        val accent = Color(fitTo(ink, half))
        return Palette(
            "true_black",
            R.string.theme_true_black,
            R.string.theme_true_black_detail,
            Color.Black,
            Color.Black,
            Color(0xFF0C0C0D),
            Color(0xFF1C1D20),
            Color(0xFF2A2C30),
            Color(0xFFF2F4F7),
            Color(0xFF8E9196),
            accent,
            accent,
            ink,
            accent,
            Color(0xFF4CD37F),
        )
    }

    // endregion
}

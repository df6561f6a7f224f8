/*
 * Derives frosted-glass colours for a palette. frostLook searches for the least opaque background
 * tint and the smallest text lift that keep text readable over both black and white backdrops.
 * Palette.frosted then applies a look's card alpha and text lift to a palette. isReadable is the
 * single test both searches share: it composites background, card and text, and requires a
 * contrast of 4.5 against each. The tinted background stays in FrostLook rather than in the
 * frosted palette, and LocalFrost exposes a colour to the composition, null when nothing provides
 * one.
 */
@file:JvmName("LauncherFrostKt")

package com.taldevik.launcher.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import kotlin.math.ceil

/** Text lift toward onBackground, by frost amount. */
private val TEXT_LIFT_MAX = FrostScale(0.5f, 0.5f, 1f)
private val TINT_DARK = FrostScale(0.9f, 0.58f, 0.32f)
private val TINT_LIGHT = FrostScale(0.94f, 0.7f, 0.48f)
private val CARD_DARK = FrostScale(1f, 0.6f, 0.3f)
private val CARD_LIGHT = FrostScale(1f, 0.74f, 0.45f)

/**
 * The lift search tries FROST_LIFT_STEPS + 1 evenly spaced values.
 */
private const val FROST_LIFT_STEPS = 5
/**
 * Number of halvings in the tint bisection.
 */
private const val FROST_SEARCH_STEPS = 12
private const val FROST_BLUR_DP = 28
const val FROST_MAX = 100
const val FROST_STEP = 10
const val FROST_DEFAULT = 50
const val FROST_WALLPAPER_DEFAULT = 80

/** Picks the background tint, text lift and card alpha for a palette so that
 *  text keeps enough contrast over both a black and a white backdrop. */
fun frostLook(palette: Palette, choice: FrostChoice): FrostLook {
    // Palettes with background luminance above 0.5 use the light tint and card scales.
    val light = palette.background.luminance() > 0.5f
    // Cards are opaque when cards are off; otherwise the alpha comes from the dark or light card
    // scale at the card transparency.
    val cardAlpha = if (!choice.cards) 1f else {
        (if (light) CARD_LIGHT else CARD_DARK).at(choice.cardTransparency)
    }
    // The lift ceiling is the larger of the lift for background transparency and, with cards on,
    // the lift for card transparency.
    val maxLift = TEXT_LIFT_MAX.at(choice.transparency).coerceAtLeast(
        if (choice.cards) TEXT_LIFT_MAX.at(choice.cardTransparency) else 0f,
    )
    // Smallest background alpha up to FROST_TINT_MAX that stays readable, found by bisection.
    val alpha = if (isReadable(palette, cardAlpha, 0f, maxLift)) {
        // The result is zero when a fully transparent background already passes, and opaque when
        // even FROST_TINT_MAX fails.
        0f
    } else if (isReadable(palette, cardAlpha, FROST_TINT_MAX, maxLift)) {
        // The bisection keeps high readable and low unreadable. After 12 halvings the range from 0
        // to 0.9 narrows to about 0.0002, and high is returned.
        var low = 0f
        var high = FROST_TINT_MAX
        repeat(FROST_SEARCH_STEPS) {
            val middle = (low + high) / 2f
            if (isReadable(palette, cardAlpha, middle, maxLift)) high = middle else low = middle
        }
        high
    } else 1f
    // Six lifts spaced evenly from 0.5 to maxLift; for example, maxLift 1 gives 0.5, 0.6, … 1.0.
    val liftSteps = (0..FROST_LIFT_STEPS).map {
        0.5f + (maxLift - 0.5f) * it / FROST_LIFT_STEPS
    }
    // Rounds up to a whole 1/255 step, then applies the tint scale as a floor. For example, 0.3
    // gives ceil(76.5) = 77, and 77/255 ≈ 0.302.
    val targetAlpha = (ceil(alpha * 255f) / 255f)
        .coerceAtLeast((if (light) TINT_LIGHT else TINT_DARK).at(choice.transparency))
    // If no lift passes at that alpha, the background falls back to fully opaque.
    val liftedAlpha = if (liftSteps.none { isReadable(palette, cardAlpha, targetAlpha, it) }) {
        1f
    } else {
        targetAlpha
    }
    // Takes the smallest passing lift, or maxLift if none passes even at the chosen alpha.
    val safeLift = liftSteps.firstOrNull { isReadable(palette, cardAlpha, liftedAlpha, it) } ?: maxLift
    return FrostLook(palette.background.copy(alpha = liftedAlpha), safeLift, cardAlpha)
}

private fun isReadable(
    palette: Palette,
    cardAlpha: Float,
    backgroundAlpha: Float,
    lift: Float,
): Boolean = listOf(Color.Black, Color.White).all { matte ->
    val back = palette.background.copy(alpha = backgroundAlpha).compositeOver(matte)
    val card = palette.surface.copy(alpha = cardAlpha).compositeOver(back)
    val text = lerp(palette.onSurfaceVariant, palette.onBackground, lift)
    // Both contrasts, against the background and against the card, must reach 4.5 over each
    // backdrop.
    minOf(ThemeColors.contrast(text, back), ThemeColors.contrast(text, card)) >= 4.5f
}

private const val FROST_TEXT_LIFT = 0.5f
/**
 * Upper bound for the tint bisection; a look that needs more becomes fully opaque.
 */
private const val FROST_TINT_MAX = 0.90f

/** Translate a look into a palette consumable by every shell. */
fun Palette.frosted(look: FrostLook): Palette {
    // Only translucent looks replace surface and surfaceVariant; a cardAlpha of 1 keeps them
    // unchanged.
    val cards = if (look.cardAlpha < 1f) surface.copy(alpha = look.cardAlpha) else surface
    val variant = if (look.cardAlpha < 1f) surfaceVariant.copy(alpha = look.cardAlpha) else surfaceVariant
    // Secondary text takes the look's lift toward onBackground, while background passes through
    // unchanged.
    val text = lerp(onSurfaceVariant, onBackground, look.lift)
    return Palette(id, label, detail, background, cards, variant, line, line2, onBackground, text,
        primary, primary2, onPrimary, signal, good, error, warning)
}

/**
 * A static local, so providing a new value recomposes everything under the provider.
 */
val LocalFrost: ProvidableCompositionLocal<Color?> = staticCompositionLocalOf<Color?> { null }

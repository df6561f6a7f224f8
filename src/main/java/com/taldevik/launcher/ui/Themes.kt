/*
 * Keeps the launcher's color themes: a fixed list of palettes, plus Compose state for the
 * user-tuned ones (gradient pair, true black highlight, RGB speed and toggle, custom colors). Each
 * setter writes the value through SessionPrefs first, then replaces the state value, so
 * composables that read the getters redraw. loadGradient reads all of those values back from
 * SessionPrefs, and current calls it before byId for the four themes built from them. byId builds
 * those four palettes fresh on every call from the state and from rgbHue, which moveRgbHue
 * advances; every other id is looked up in all.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

/** Built-in palettes plus the persisted state for the gradient, true black, RGB and custom themes. */
object Themes {
    /**
     * These ids are compared against the stored theme string in current and against Palette ids in
     * byId.
     */
    const val INNER_GAMER = "inner_gamer"
    const val ELECTRIC = "electric"
    const val ICON_BLUE = "blue"
    const val GRAPHITE = "graphite"
    const val TRUE_BLACK = "true_black"
    const val WHITE_RED = "white_red"
    const val GRADIENT = "gradient"
    const val CUSTOM = "custom"
    const val PAPER = "paper"
    /**
     * The ARGB hex literals are too large for Int, so they are written as Long and narrowed; the
     * bit pattern keeps the alpha in the top byte.
     */
    const val DEFAULT_PRIMARY = 0xFF8B5CF6.toInt()
    const val DEFAULT_SECONDARY = 0xFF22D3EE.toInt()
    const val RGB_SPEEDS = 10
    const val DEFAULT_RGB_SPEED = 3
    const val RGB_HUE_STEP = 3f
    const val DEFAULT_HIGHLIGHT = 0xFF1A9FFF.toInt()
    /**
     * Reading the getter's value inside a composable subscribes it, so replacing the pair redraws
     * every screen that used gradientColors.
     */
    private val gradientColorsState = mutableStateOf(DEFAULT_PRIMARY to DEFAULT_SECONDARY)
    val gradientColors: Pair<Int, Int>
        get() = gradientColorsState.value
    private val customColorsState = mutableStateOf(CustomThemeColors())
    val customColors: CustomThemeColors
        get() = customColorsState.value
    private val trueBlackHighlightState = mutableStateOf(DEFAULT_HIGHLIGHT)
    val trueBlackHighlight: Int
        get() = trueBlackHighlightState.value
    private val rgbSpeedState = mutableStateOf(DEFAULT_RGB_SPEED)
    val rgbSpeed: Int
        get() = rgbSpeedState.value
    private val customRgbEnabledState = mutableStateOf(false)
    val customRgbEnabled: Boolean
        get() = customRgbEnabledState.value
    /**
     * Volatile makes a hue written by moveRgbHue on one thread visible to byId on another. It is a
     * plain field, not Compose state, so changing it alone starts no recomposition.
     */
    @Volatile
    var rgbHue = 0f
        private set

    /**
     * The speed is clamped to 1..10 before dividing. Speed 3 gives 10000 ms per cycle, speed 10
     * gives 3000 ms, and 0 or a negative value is treated as 1, giving 30000 ms.
     */
    fun rgbCycleMillis(speed: Int): Int = 30_000 / speed.coerceIn(1, RGB_SPEEDS)

    /**
     * Restores every persisted theme setting into state at once, overwriting anything set since
     * the last load.
     */
    fun loadGradient(context: Context) {
        gradientColorsState.value = SessionPrefs.gradientColors(context)
        rgbSpeedState.value = SessionPrefs.rgbSpeed(context)
        customRgbEnabledState.value = SessionPrefs.customRgbEnabled(context)
        trueBlackHighlightState.value = SessionPrefs.trueBlackHighlight(context)
        customColorsState.value = SessionPrefs.customThemeColors(context)
    }

    /**
     * Persists first, so the stored pair and the shown pair match once the call returns.
     */
    fun setGradient(context: Context, primary: Int, secondary: Int) {
        SessionPrefs.setGradientColors(context, primary, secondary)
        gradientColorsState.value = primary to secondary
    }

    fun setCustomColors(context: Context, colors: CustomThemeColors) {
        SessionPrefs.setCustomThemeColors(context, colors)
        customColorsState.value = colors
    }

    /**
     * The key selects one field of the current custom colors. An unknown key returns before
     * anything is persisted or changed.
     */
    fun setCustomColor(context: Context, key: String, color: Int) {
        val current = customColors
        val updated = when (key) {
            "background" -> current.copy(background = color)
            "surface" -> current.copy(surface = color)
            "surfaceVariant" -> current.copy(surfaceVariant = color)
            "line" -> current.copy(line = color)
            "line2" -> current.copy(line2 = color)
            "onBackground" -> current.copy(onBackground = color)
            "onSurfaceVariant" -> current.copy(onSurfaceVariant = color)
            "primary" -> current.copy(primary = color)
            "onPrimary" -> current.copy(onPrimary = color)
            "signal" -> current.copy(signal = color)
            "good" -> current.copy(good = color)
            "error" -> current.copy(error = color)
            "warning" -> current.copy(warning = color)
            else -> return
        }
        setCustomColors(context, updated)
    }

    fun setRgbSpeed(context: Context, speed: Int) {
        // Clamping here keeps out-of-range speeds out of storage as well as out of state.
        val clamped = speed.coerceIn(1, RGB_SPEEDS)
        SessionPrefs.setRgbSpeed(context, clamped)
        rgbSpeedState.value = clamped
    }

    fun setCustomRgbEnabled(context: Context, enabled: Boolean) {
        SessionPrefs.setCustomRgbEnabled(context, enabled)
        customRgbEnabledState.value = enabled
    }

    fun setTrueBlackHighlight(context: Context, highlight: Int) {
        SessionPrefs.setTrueBlackHighlight(context, highlight)
        trueBlackHighlightState.value = highlight
    }

    fun moveRgbHue(hue: Float) {
        rgbHue = hue
    }

    fun innerGamer(hue: Float): Palette {
        // Base and accent sit 60 degrees apart on the hue wheel. For example, hue 330 gives a base
        // at 330 and an accent at 390 % 360 = 30.
        val base = Color.hsv(hue % 360f, 0.90f, 1f).toArgb()
        val accent = Color.hsv((hue + 60f) % 360f, 0.90f, 1f).toArgb()
        return ThemeColors.palette(base, accent, R.string.theme_inner_gamer, R.string.theme_inner_gamer_detail, INNER_GAMER)
    }

    /**
     * The list is built once when the object initializes. Its gradient entry uses the defaults,
     * and its custom entry uses whatever custom colors the state held at that moment. That is why
     * byId builds both themes itself instead of reading them from this list.
     */
    val all = listOf(
        Palette(GRAPHITE, R.string.theme_graphite, R.string.theme_graphite_detail,
            Color(0xFF0A0B0D), Color(0xFF121417), Color(0xFF1A1D22), Color(0xFF262A31), Color(0xFF343A43), Color(0xFFF2F4F7),
            Color(0xFF9AA3AF), Color(0xFF1A9FFF), Color(0xFF1487DB), Color(0xFF03111F), Color(0xFF1A9FFF), Color(0xFF4CD37F)),
        Palette(PAPER, R.string.theme_paper, R.string.theme_paper_detail,
            Color(0xFF000000), Color(0xFF0F0F10), Color(0xFF191A1C), Color(0xFF262729), Color(0xFF343638), Color(0xFFF9F9F9),
            Color(0xFF8E9196), Color(0xFFF9F9F9), Color(0xFFD9DADD), Color(0xFF000000), Color(0xFFF9F9F9), Color(0xFF4CD37F)),
        Palette(ICON_BLUE, R.string.theme_icon_blue, R.string.theme_icon_blue_detail,
            Color(0xFF050608), Color(0xFF0E1116), Color(0xFF161B23), Color(0xFF1F2630), Color(0xFF2A3340), Color(0xFFF2F4F7),
            Color(0xFF8A93A0), Color(0xFF136CE0), Color(0xFF0B4FB0), Color(0xFFFFFFFF), Color(0xFF136CE0), Color(0xFF4CD37F)),
        Palette(ELECTRIC, R.string.theme_electric, R.string.theme_electric_detail,
            Color(0xFF070A10), Color(0xFF0F1522), Color(0xFF16203A), Color(0xFF1E2A47), Color(0xFF2A3A5E), Color(0xFFEEF3FF),
            Color(0xFF8B9AB8), Color(0xFF2E86FF), Color(0xFF2684FF), Color(0xFF03111F), Color(0xFF2E86FF), Color(0xFF4CD37F)),
        ThemeColors.trueBlack(DEFAULT_HIGHLIGHT),
        Palette(WHITE_RED, R.string.theme_white_red, R.string.theme_white_red_detail,
            Color(0xFFF8F8F8), Color(0xFFFFFFFF), Color(0xFFF0F0F0), Color(0xFFDDDDDD), Color(0xFFC8C8C8), Color(0xFF191919),
            Color(0xFF555555), Color(0xFFD62828), Color(0xFFB71C1C), Color(0xFFFFFFFF), Color(0xFFD62828), Color(0xFF248548)),
        innerGamer(0f),
        ThemeColors.palette(DEFAULT_PRIMARY, DEFAULT_SECONDARY, R.string.theme_gradient, R.string.theme_gradient_detail),
        customPalette(customColors),
    )

    private fun customPalette(colors: CustomThemeColors, rgbHue: Float? = null): Palette {
        // With no hue, every field comes from the stored custom colors. With a hue, primary,
        // secondary, onPrimary and signal follow the cycling color instead.
        val rgbColor = rgbHue?.let { Color.hsv(it % 360f, 0.90f, 1f) }
        val primary = rgbColor ?: Color(colors.primary)
        val secondary = rgbHue?.let { Color.hsv((it + 60f) % 360f, 0.90f, 1f) } ?: Color(colors.primary)
        // Picks dark text on bright cycle colors and white on dim ones. Yellow-green hues exceed
        // 0.18 luminance, while deep blue stays below it.
        val onPrimary = rgbColor?.let { if (it.luminance() > 0.18f) Color(0xFF03111F) else Color.White }
            ?: Color(colors.onPrimary)
        val signal = rgbColor ?: Color(colors.signal)
        return Palette(
            CUSTOM, R.string.theme_custom, R.string.theme_custom_detail,
            Color(colors.background), Color(colors.surface), Color(colors.surfaceVariant),
            Color(colors.line), Color(colors.line2), Color(colors.onBackground),
            Color(colors.onSurfaceVariant), primary, secondary, onPrimary,
            signal, Color(colors.good), Color(colors.error), Color(colors.warning))
    }

    fun customRgb(hue: Float): Palette = customPalette(customColors, hue)

    fun current(context: Context): Palette {
        val id = SessionPrefs.theme(context)
        // Only these four themes depend on persisted state, so only they pay for the reload.
        if (id == GRADIENT || id == TRUE_BLACK || id == INNER_GAMER || id == CUSTOM) loadGradient(context)
        return byId(id)
    }

    fun byId(id: String): Palette {
        if (id == INNER_GAMER) return innerGamer(rgbHue)
        if (id == TRUE_BLACK) return ThemeColors.trueBlack(trueBlackHighlight)
        // The RGB toggle decides whether the custom theme cycles with rgbHue or keeps its stored
        // primary.
        if (id == CUSTOM) return if (customRgbEnabled) customRgb(rgbHue) else customPalette(customColors)
        if (id == GRADIENT) {
            val (primary, secondary) = gradientColors
            return ThemeColors.palette(primary, secondary, R.string.theme_gradient, R.string.theme_gradient_detail)
        }
        // An unknown or stale id falls back to the first entry, the graphite palette.
        return all.firstOrNull { it.id == id } ?: all[0]
    }
}

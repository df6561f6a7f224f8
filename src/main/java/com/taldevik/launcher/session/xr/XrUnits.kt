package com.taldevik.launcher.session.xr

/**
 * metres → pixel conversions for the panel size.
 */
object XrUnits {
    /** Panel-face dp that map to 1m. */
    const val DP_PER_METRE = 900.0f

    /** Pixel density of the panel window. */
    const val DENSITY = 2.0f

    /**
     * Equals 160 × DENSITY, the Android dpi that matches a density of 2.0.
     */
    const val DPI = 320

    /**
     * At the minimum, 0.3 m × 900 dp × 2.0 gives 540 px.
     */
    const val MIN_METRES = 0.3f

    const val MAX_METRES = 1.6f

    /** Closest/farthest the panel may sit. */
    const val MIN_DISTANCE = 0.4f

    const val MAX_DISTANCE = 3.0f

    /** Width in panel dp of the tab bar buttons. */
    const val BAR_BUTTONS_DP = 150.0f

    /** Width in metres of the tab bar buttons, before the size lever. */
    const val BAR_BUTTONS_METRES = BAR_BUTTONS_DP / DP_PER_METRE

    /**
     * Equals 52 panel dp at DP_PER_METRE.
     */
    const val BAR_METRES = 0.057777777f

    const val GRIP_METRES = 0.05f

    /** Never below 16px. */
    fun pixels(metres: Float) = (metres * DP_PER_METRE * DENSITY).toInt().coerceAtLeast(16)
}

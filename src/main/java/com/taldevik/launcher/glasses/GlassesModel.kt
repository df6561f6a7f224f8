package com.taldevik.launcher.glasses

/** What a glasses model offers and how its display modes are asked for. */
interface GlassesModel {
    val name: String
    val diagonalFovDeg: Float
    /** The app can control the glasses at all. */
    val controllable: Boolean
    val brightnessMax: Int
    val volumeMax: Int
    /** Side-by-side 3D runs at 90 Hz. */
    val sbs90: Boolean

    /** Refresh rates of the 2D mode. */
    val rates2d: List<Int> get() = listOf(60, 90, 120)

    /** The glasses have an electrochromic dimmer. */
    val hasSunblock: Boolean get() = false

    /** Brightness and the like can be set from the app. */
    val hardwareControls: Boolean get() = false

    /** The display mode id for [hz] in 2D or side-by-side ([sbs]). */
    fun mode(hz: Int, sbs: Boolean): Int

    /** The display mode of a step through the modes, or null when the model has none. */
    fun modeForStep(step: Int): Int?
}

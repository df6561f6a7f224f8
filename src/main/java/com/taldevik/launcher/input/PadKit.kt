/*
 * Maps the saved Steam controller preference to a pad family, which then words button labels and
 * decides which overlay elements keep their default look. Each kit fixes glyph, d-pad and stick
 * styles. label renames shoulders and triggers, name adds PlayStation face-button names over
 * label, and native_ and artwork test an element against those names.
 */
package com.taldevik.launcher.input

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs

enum class PadKit(
    val face: FaceGlyphs,
    val dpad: DpadStyle,
    val stick: StickCap,
    private val xbox: Boolean = false,
) {
    STEAM_DECK(
        FaceGlyphs.MONO_LETTERS,
        DpadStyle.CROSS,
        StickCap.RINGED,
    ),
    STEAM_CONTROLLER(
        FaceGlyphs.MONO_LETTERS,
        DpadStyle.CROSS,
        StickCap.RINGED,
    ),
    XBOX(
        FaceGlyphs.COLOR_LETTERS,
        DpadStyle.DISC,
        StickCap.DISHED,
        xbox = true,
    ),
    DUALSHOCK(
        FaceGlyphs.COLOR_SYMBOLS,
        DpadStyle.ARROWS,
        StickCap.KNURLED,
    ),
    DUALSENSE(
        FaceGlyphs.MONO_SYMBOLS,
        DpadStyle.ARROWS,
        StickCap.KNURLED,
    );

    val steam: Boolean get() = this == STEAM_DECK || this == STEAM_CONTROLLER
    val playStation: Boolean get() = this == DUALSHOCK || this == DUALSENSE

    fun label(control: InputControl): String = when (control) {
        InputControl.LB -> if (xbox) "LB" else "L1"
        InputControl.RB -> if (xbox) "RB" else "R1"
        InputControl.LT -> if (xbox) "LT" else "L2"
        InputControl.RT -> if (xbox) "RT" else "R2"
        else -> control.label
    }

    fun name(control: InputControl): String = if (playStation) when (control) {
        InputControl.A -> "Cross"
        InputControl.B -> "Circle"
        InputControl.X -> "Square"
        InputControl.Y -> "Triangle"
        else -> label(control)
    } else label(control)

    /**
     * Holds only while the element keeps its legacy id and has no icon, and its name is the
     * generic label or this kit's name; for DUALSENSE and control A, "Cross" also passes.
     */
    fun native_(element: InputSurfaceElement): Boolean =
        element.id == "legacy:${element.control.id}" &&
            element.icon == 0 &&
            (element.name == element.control.label || element.name == name(element.control))

    /**
     * Needs no custom image and a visible label, plus either a native element or the built-in
     * keyboard element with icon 1002.
     */
    fun artwork(element: InputSurfaceElement): Boolean =
        element.image.isEmpty() &&
            element.showLabel &&
            (native_(element) || (element.id == "builtin:keyboard" && element.icon == 1002))

    companion object {
        /** The kit matching the Steam controller setting for an overlay layout, or null. */
        fun forOverlay(context: Context, layout: SavedInputLayout?): PadKit? {
            // A missing or non-overlay layout returns null before the preference is read, and an
            // unknown preference value also gives null.
            if (layout == null || !layout.overlay) return null
            return when (SessionPrefs.steamController(context)) {
                "deck" -> STEAM_DECK
                "steamcontroller" -> STEAM_CONTROLLER
                "xbox360" -> XBOX
                "dualshock4" -> DUALSHOCK
                "dualsense" -> DUALSENSE
                else -> null
            }
        }
    }
}

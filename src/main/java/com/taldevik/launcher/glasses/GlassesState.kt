package com.taldevik.launcher.glasses

/** A display mode the glasses offer. [key] is its stored form. */
data class GlassesResolution(val key: String, val width: Int, val height: Int)

/** Which output a display setting belongs to. */
enum class GlassesDisplayProfile { TWO_D, THREE_D, VR }

/**
 * What is known about the connected AR glasses: whether they are plugged in and show a display,
 * whether the app may control them (brightness, 3D side-by-side, refresh rate), and their mode.
 */
data class GlassesState(
    /** Glasses are plugged in (USB device or external display recognised as glasses). */
    val present: Boolean = false,
    /** The control link to the glasses is up. */
    val connected: Boolean = false,
    /** The glasses' display is attached as an Android display. */
    val hasDisplay: Boolean = false,
    val displayId: Int = -1,
    /** The model supports control by the app at all. */
    val controllable: Boolean = false,
    val permission: Glasses.Permission = Glasses.Permission.NONE,
    val controlError: String? = null,
    /** Side-by-side 3D is on. */
    val sbs: Boolean = false,
    /** Side-by-side 3D: 1 supported, 0 not, -1 the last switch to it failed. */
    val sbsSupport: Int = 0,
    val switching3d: Boolean = false,
    val supportsDisplayModeControl: Boolean = false,
    val supportsScreen3dof: Boolean = false,
    val supports30Hz: Boolean = false,
    val can3d: Boolean = false,
    val sbs90: Boolean = false,
    val spatialConnected: Boolean = false,
    val hardwareControls: Boolean = false,
    val model: String = "",
    val brightness: Int = 0,
    val brightnessMax: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val hz: Int = 0,
    val verticalFovDeg: Float = 0f,
    val resolutions: List<GlassesResolution> = emptyList(),
    /** The display is attached but shows nothing (no signal reported). */
    val noSignal: Boolean = false,
    /** The model's support is experimental. */
    val experimental: Boolean = false,
    val vrActive: Boolean = false,
) {
    /** Glasses the session can show the game on. */
    val usable: Boolean get() = present && hasDisplay

    /** The app has control of the glasses. */
    val canControl: Boolean get() = connected && controllable && permission == Glasses.Permission.GRANTED

    /** Whether VR input comes from the spatial controllers with these settings. */
    fun usesSpatialControllers(settings: GlassesSettings): Boolean =
        spatialConnected && settings.handControllers
}

/** The user's glasses settings. */
data class GlassesSettings(
    val gameOnGlasses: Boolean = true,
    val positionalTracking: Boolean = false,
    val headTracking: Boolean = false,
    val screen3dof: Boolean = false,
    /** Which picture the 3D output shows: 0 flat, 1 stereo, 2 duplicated. */
    val picture3d: Int = 0,
    val auto3d: Boolean = false,
    val handControllers: Boolean = false,
    val screenWidthDm: Int = 20,
    val screenDistanceDm: Int = 30,
    val vrFovDeg: Int = 90,
    val eyeHeightCm: Int = 165,
    val steadyHandAim: Boolean = true,
    val joyConTracking: Boolean = false,
    val refreshHz: Int = 0,
    val sbsHz: Int = 0,
    /** Chosen resolution key per profile; "" for automatic. */
    val resolutions: Map<GlassesDisplayProfile, String> = emptyMap(),
)

/** Head-tracking calibration: whether it is offered, and its progress. */
data class GlassesCalibration(
    val supported: Boolean = false,
    val running: Boolean = false,
    val progress: Float = 0f,
    val calibrated: Boolean = false,
)

package com.taldevik.launcher.input

/**
 * Pure-data touch routing decision for a frame. Android types are deliberately abstracted to
 * strings/Booleans so this runs without Android instrumentation.
 */
object TouchRouter {

    enum class Route { BLOCKED, GESTURES, SCROLL, OFF, TOUCHPAD, DIRECT }

    data class Snapshot(
        /** Some UI is open that owns the touches — never forwarded. */
        val uiBlocking: Boolean,
        /** "touchpad" | "direct" | "gestures" | "off". */
        val mode: String,
        /** Whether the scroll layer is currently active. */
        val scrollLayer: Boolean,
        val steamSession: Boolean,
        /** Only meaningful when [steamSession] is true. */
        val steamDesktopUi: Boolean,
    )

    /**
     * Order is priority: blocking UI beats every mode, "gestures" beats the scroll layer, and the
     * scroll layer beats "off".
     */
    fun decide(s: Snapshot): Route = when {
        s.uiBlocking -> Route.BLOCKED
        s.mode == "gestures" -> Route.GESTURES
        s.scrollLayer -> Route.SCROLL
        s.mode == "off" -> Route.OFF
        else -> if (touchpad(s)) Route.TOUCHPAD else Route.DIRECT
    }

    /** True for a Steam session without the desktop UI. */
    fun steamKeyboardZone(s: Snapshot): Boolean = s.steamSession && !s.steamDesktopUi

    /**
     * Any other mode string becomes touchpad unless it is a Steam session without the desktop UI.
     */
    private fun touchpad(s: Snapshot): Boolean =
        s.mode == "touchpad" || (s.mode != "direct" && (!s.steamSession || s.steamDesktopUi))
}

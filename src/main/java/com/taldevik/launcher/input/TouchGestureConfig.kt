package com.taldevik.launcher.input

import org.json.JSONObject

/**
 * What touch gestures on the game do. Actions are ids such as "left-click", "right-click",
 * "middle-click", "scroll", "zoom", "keyboard", "menu", "steam" or "none"; hold behaviours are
 * "click" (press and release), "hold" (keep pressed) or "none". Saved as JSON by [GesturePrefs].
 */
data class TouchGestureConfig(
    val tapAction: String = "left-click",
    val doubleTapDelay: Long = 300L,
    val dragAction: String = "move",
    val pinchAction: String = "zoom",
    val longPressAction: String = "right-click",
    val longPressDelay: Long = 500L,
    val longPressMouseBehavior: String = "click",
    val twoFingerTapAction: String = "right-click",
    val twoFingerDragAction: String = "scroll",
    val twoFingerHoldAction: String = "none",
    val twoFingerHoldDelay: Long = 600L,
    val twoFingerHoldMouseBehavior: String = "click",
    val threeFingerTapAction: String = "keyboard",
    val threeFingerDragAction: String = "none",
    val threeFingerHoldAction: String = "none",
    val threeFingerHoldDelay: Long = 600L,
    val threeFingerHoldMouseBehavior: String = "click",
    /** Movement in dp before a touch counts as a drag. */
    val gestureThreshold: Int = 20,
    /** Relative mouse for the game: [RELATIVE_AUTO], [RELATIVE_ON] or [RELATIVE_OFF]. */
    val relativeMouseMode: Int = RELATIVE_AUTO,
    /** "direct" moves the pointer to the finger, "relative" moves it by the finger's motion. */
    val mouseDragMovementMode: String = "relative",
    /** What a held finger does with direct touch: "click", "hold" or "none". */
    val directHoldBehavior: String = "click",
    val showGestureDebugOverlay: Boolean = false,
    /** What a swipe in from the screen edge does: an action id, "none" by default. */
    val swipeValue: String = "none",
) {
    fun toJson(): String = JSONObject()
        .put("tapAction", tapAction)
        .put("doubleTapDelay", doubleTapDelay)
        .put("dragAction", dragAction)
        .put("pinchAction", pinchAction)
        .put("longPressAction", longPressAction)
        .put("longPressDelay", longPressDelay)
        .put("longPressMouseBehavior", longPressMouseBehavior)
        .put("twoFingerTapAction", twoFingerTapAction)
        .put("twoFingerDragAction", twoFingerDragAction)
        .put("twoFingerHoldAction", twoFingerHoldAction)
        .put("twoFingerHoldDelay", twoFingerHoldDelay)
        .put("twoFingerHoldMouseBehavior", twoFingerHoldMouseBehavior)
        .put("threeFingerTapAction", threeFingerTapAction)
        .put("threeFingerDragAction", threeFingerDragAction)
        .put("threeFingerHoldAction", threeFingerHoldAction)
        .put("threeFingerHoldDelay", threeFingerHoldDelay)
        .put("threeFingerHoldMouseBehavior", threeFingerHoldMouseBehavior)
        .put("gestureThreshold", gestureThreshold)
        .put("relativeMouseMode", relativeMouseMode)
        .put("mouseDragMovementMode", mouseDragMovementMode)
        .put("directHoldBehavior", directHoldBehavior)
        .put("showGestureDebugOverlay", showGestureDebugOverlay)
        .put("swipeValue", swipeValue)
        .toString()

    companion object {
        const val RELATIVE_AUTO = 0
        const val RELATIVE_ON = 1
        const val RELATIVE_OFF = 2

        /** Choices for drag-style gestures. */
        val PAN_ACTIONS = listOf("none", "move", "scroll", "arrows", "arrows-inverted", "left-drag", "right-drag")

        /** Choices for pinch. */
        val ZOOM_ACTIONS = listOf("none", "zoom", "game-zoom", "scroll")

        /** Reads a stored config; missing or bad fields keep their defaults. */
        fun fromJson(text: String): TouchGestureConfig {
            val d = TouchGestureConfig()
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return d
            return TouchGestureConfig(
                o.optString("tapAction", d.tapAction),
                o.optLong("doubleTapDelay", d.doubleTapDelay),
                o.optString("dragAction", d.dragAction),
                o.optString("pinchAction", d.pinchAction),
                o.optString("longPressAction", d.longPressAction),
                o.optLong("longPressDelay", d.longPressDelay),
                o.optString("longPressMouseBehavior", d.longPressMouseBehavior),
                o.optString("twoFingerTapAction", d.twoFingerTapAction),
                o.optString("twoFingerDragAction", d.twoFingerDragAction),
                o.optString("twoFingerHoldAction", d.twoFingerHoldAction),
                o.optLong("twoFingerHoldDelay", d.twoFingerHoldDelay),
                o.optString("twoFingerHoldMouseBehavior", d.twoFingerHoldMouseBehavior),
                o.optString("threeFingerTapAction", d.threeFingerTapAction),
                o.optString("threeFingerDragAction", d.threeFingerDragAction),
                o.optString("threeFingerHoldAction", d.threeFingerHoldAction),
                o.optLong("threeFingerHoldDelay", d.threeFingerHoldDelay),
                o.optString("threeFingerHoldMouseBehavior", d.threeFingerHoldMouseBehavior),
                o.optInt("gestureThreshold", d.gestureThreshold).coerceIn(10, 100),
                o.optInt("relativeMouseMode", d.relativeMouseMode),
                o.optString("mouseDragMovementMode", d.mouseDragMovementMode),
                o.optString("directHoldBehavior", d.directHoldBehavior),
                o.optBoolean("showGestureDebugOverlay", d.showGestureDebugOverlay),
                o.optString("swipeValue", d.swipeValue),
            )
        }

        /**
         * The gamescope relative_mouse value: forced on or off by [desired], else on while a
         * pointer device is attached or touches drive a touchpad.
         */
        fun gamescopeRelativeMouse(desired: Int, pointerAttached: Boolean, touchpad: Boolean): Int = when (desired) {
            RELATIVE_ON -> 1
            RELATIVE_OFF -> 0
            else -> if (pointerAttached || touchpad) 1 else 0
        }
    }
}

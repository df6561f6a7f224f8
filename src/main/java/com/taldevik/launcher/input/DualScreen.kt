package com.taldevik.launcher.input

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display
import android.view.InputDevice
import android.view.MotionEvent
import com.taldevik.launcher.session.SessionPrefs
import kotlin.math.abs
import kotlin.math.roundToInt

object DualScreen {
    const val MODE_AUTO = "auto"
    const val MODE_ON = "on"
    const val MODE_OFF = "off"
    val modes = listOf(MODE_AUTO, MODE_ON, MODE_OFF)

    private const val TYPE_INTERNAL = 1
    private val knownModels = setOf("retroid pocket duo", "ayn thor")
    private val touchedDisplays = mutableSetOf<Int>()

    fun builtInDisplay(displayManager: DisplayManager, primaryDisplayId: Int): Display? {
        val primaryDisplay = displayManager.getDisplay(primaryDisplayId)
        // With the primary screen off its panels are not read, so only displays confirmed as
        // touch-capable on an earlier call are accepted.
        val ownTouchScreens = primaryDisplay == null || primaryDisplay.state != Display.STATE_OFF
        val touchPanels = if (ownTouchScreens) touchPanels() else emptyList()
        return internalDisplay(displayManager, primaryDisplayId) { display ->
            if (ownTouchScreens && display.state == Display.STATE_OFF) return@internalDisplay false
            // Displays once matched to their own panel stay remembered, so they are still accepted
            // later when the check cannot run.
            synchronized(touchedDisplays) {
                if (ownTouchScreens && hasOwnTouchPanel(size(display), primaryDisplay?.let { size(it) }, touchPanels)) {
                    touchedDisplays += display.displayId
                }
                display.displayId in touchedDisplays
            }
        }
    }

    private fun internalDisplay(
        displayManager: DisplayManager,
        primaryDisplayId: Int,
        accept: (Display) -> Boolean = { true },
    ): Display? = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull {
        it.isValid &&
            it.displayId != primaryDisplayId &&
            it.flags.and(Display.FLAG_PRESENTATION) != 0 &&
            isBuiltIn(displayType(it), Build.MODEL) && accept(it)
    }

    // A display is separate physical hardware only when input reports its own panel.
    internal fun hasOwnTouchPanel(
        display: Pair<Int, Int>,
        primary: Pair<Int, Int>?,
        panels: List<Pair<Int, Int>>,
    ): Boolean {
        val matches = panels.count { it.covers(display) }
        // When the primary has the same size, one matching panel may be the primary's own, so two
        // are required. With both at 1920x1080, one matching panel proves nothing.
        return if (primary?.covers(display) == true) matches >= 2 else matches >= 1
    }

    /**
     * Either orientation counts, so a 1080x1920 panel covers a 1920x1080 display.
     */
    private fun Pair<Int, Int>.covers(display: Pair<Int, Int>) =
        first.near(display.first) && second.near(display.second) ||
            first.near(display.second) && second.near(display.first)

    /**
     * Allows 2 pixels of difference between panel range and display size.
     */
    private fun Int.near(other: Int) = abs(this - other) <= 2

    private fun size(display: Display): Pair<Int, Int> {
        val mode = display.mode
        return mode.physicalWidth to mode.physicalHeight
    }

    private fun touchPanels(): List<Pair<Int, Int>> =
        InputDevice.getDeviceIds().toList().mapNotNull { id ->
            val device = InputDevice.getDevice(id) ?: return@mapNotNull null
            if (!device.isVirtual && device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN)) {
                val x = device.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHSCREEN)
                val y = device.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_TOUCHSCREEN)
                // The range is inclusive, so min 0 and max 1079 give 1080 positions.
                if (x != null && y != null) (x.max - x.min + 1f).roundToInt() to (y.max - y.min + 1f).roundToInt() else null
            } else {
                null
            }
        }

    fun display(context: Context, displayManager: DisplayManager, primaryDisplayId: Int): Display? =
        when (SessionPrefs.dualScreenMode(context)) {
            MODE_OFF -> null
            // Falls back to any presentation display when none is recognised as built in.
            MODE_ON -> internalDisplay(displayManager, primaryDisplayId) ?: anyDisplay(displayManager, primaryDisplayId)
            else -> builtInDisplay(displayManager, primaryDisplayId)
        }

    fun anyDisplay(displayManager: DisplayManager, primaryDisplayId: Int): Display? =
        displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull {
            it.isValid && it.displayId != primaryDisplayId && it.flags.and(Display.FLAG_PRESENTATION) != 0
        }

    internal fun isBuiltIn(type: Int?, model: String): Boolean =
        if (type != null) type == TYPE_INTERNAL else model.trim().lowercase() in knownModels

    /**
     * getType is called by reflection; any failure yields null.
     */
    private fun displayType(display: Display): Int? = runCatching {
        Display::class.java.getMethod("getType").invoke(display) as Int
    }.getOrNull()
}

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

    /** The display a session may put its game or panels on, by the session's dual-screen mode. */
    fun sessionDisplay(context: Context, displayManager: DisplayManager, primaryDisplayId: Int): Display? =
        when (SessionPrefs.dualScreenSessionMode(context)) {
            MODE_OFF -> null
            MODE_ON -> internalDisplay(displayManager, primaryDisplayId) ?: anyDisplay(displayManager, primaryDisplayId)
            else -> builtInDisplay(displayManager, primaryDisplayId)
        }

    /** The [selected] display when it is a valid second display, else [sessionDisplay]. */
    fun selectedSessionDisplay(context: Context, displayManager: DisplayManager, primaryDisplayId: Int, selected: Int): Display? =
        displayManager.getDisplay(selected)?.takeIf {
            selected != primaryDisplayId && it.isValid && it.flags.and(Display.FLAG_PRESENTATION) != 0
        } ?: sessionDisplay(context, displayManager, primaryDisplayId)

    /** Whether the device is docked to an external display (one that is not built in). */
    fun dockedToDisplay(displayManager: DisplayManager, primaryDisplayId: Int): Boolean =
        displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).any {
            it.isValid && it.displayId != primaryDisplayId && !builtIn(it)
        }

    /**
     * Whether docking just happened ([wasDocked] to [docked]) and takes the session off the
     * bottom screen: in the automatic [mode], for a panel opened automatically on the built-in
     * screen.
     */
    fun leavesBottomOnDock(wasDocked: Boolean, docked: Boolean, mode: String, automaticOnBuiltIn: Boolean): Boolean =
        !wasDocked && docked && mode == MODE_AUTO && automaticOnBuiltIn

    /**
     * Whether the menu goes back on the bottom screen when the session comes back: it was asked
     * for there ([bottomMenu]) or the opening [panel] is the menu, and it is not shown there yet.
     */
    fun menuReturnsOnStart(panel: SecondScreenMode, bottomMenu: Boolean, shownOnBottom: Boolean): Boolean =
        (bottomMenu || panel == SecondScreenMode.MENU) && !shownOnBottom

    /** Whether this model gives its bottom screen to other apps that are opened there. */
    fun yieldsBottom(model: String): Boolean = model.trim().lowercase() in knownModels

    /** Displays a guest app holds ([BottomScreenWatch]). */
    @Volatile private var takenDisplays: Set<Int> = emptySet()
    private val takenWatchers = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

    /** Whether a guest app holds display [displayId]. */
    fun taken(displayId: Int): Boolean = displayId in takenDisplays

    fun setTaken(ids: Set<Int>) {
        if (ids == takenDisplays) return
        takenDisplays = ids.toSet()
        mainHandler.post { takenWatchers.forEach { it() } }
    }

    private val mainHandler by lazy { android.os.Handler(android.os.Looper.getMainLooper()) }

    /** [listener] runs on the main thread whenever the held displays change. */
    fun watchTaken(listener: () -> Unit) {
        takenWatchers.addIfAbsent(listener)
    }

    fun unwatchTaken(listener: () -> Unit) {
        takenWatchers.remove(listener)
    }

    fun anyDisplay(displayManager: DisplayManager, primaryDisplayId: Int): Display? =
        displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull {
            it.isValid && it.displayId != primaryDisplayId && it.flags.and(Display.FLAG_PRESENTATION) != 0
        }

    /** Whether [display] is a screen built into the device, not an external one. */
    fun builtIn(display: Display): Boolean = isBuiltIn(displayType(display), Build.MODEL)

    /**
     * Whether display [displayId] can host the input editor: it has been matched to a touch panel
     * of its own (see [builtInDisplay]), so the editor can be touched there.
     */
    fun canHostEditor(displayId: Int): Boolean = synchronized(touchedDisplays) { displayId in touchedDisplays }

    internal fun isBuiltIn(type: Int?, model: String): Boolean =
        if (type != null) type == TYPE_INTERNAL else model.trim().lowercase() in knownModels

    /**
     * getType is called by reflection; any failure yields null.
     */
    private fun displayType(display: Display): Int? = runCatching {
        Display::class.java.getMethod("getType").invoke(display) as Int
    }.getOrNull()
}

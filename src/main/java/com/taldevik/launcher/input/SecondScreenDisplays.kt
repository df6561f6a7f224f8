package com.taldevik.launcher.input

import android.hardware.display.DisplayManager
import android.view.Display

object SecondScreenDisplays {
    /**
     * Like the three-argument [selection], calling [save] when the result differs
     * from [selected].
     */
    fun selection(
        selected: Int,
        available: List<Int>,
        gameRequested: Boolean,
        save: (Int) -> Unit,
    ): Int =
        selection(selected, available, gameRequested).also {
            // Saves only on a change, so an unchanged selection isn't rewritten.
            if (it != selected) save(it)
        }

    /**
     * Keeps [selected] while it is available, or while a game requested it and it
     * is a real display id; otherwise falls back to the first available display, or -1.
     */
    fun selection(selected: Int, available: List<Int>, gameRequested: Boolean): Int =
        if (selected in available) selected
        else if (!gameRequested || selected < 0) available.firstOrNull() ?: -1
        else selected

    /**
     * The keyboard routes when Steam is present, it is enabled, and there is a
     * panel, a dock or the primary fallback.
     */
    fun routeKeyboard(
        steam: Boolean,
        enabled: Boolean,
        panel: Boolean,
        dock: Boolean,
        primaryFallback: Boolean,
    ): Boolean =
        steam &&
            enabled &&
            (panel || dock || primaryFallback)

    /**
     * A visible keyboard goes to the primary display when a game requested a
     * display that is missing or already taken.
     */
    fun keyboardOnPrimary(
        gameRequested: Boolean,
        selected: Int,
        available: List<Int>,
        visible: Boolean = true,
        taken: (Int) -> Boolean,
    ): Boolean =
        visible && gameRequested && selected >= 0 && (selected !in available || taken(selected))

    /**
     * The selected display followed by the available ones, without duplicates
     * and without displays that are taken.
     */
    fun editorCandidates(
        selected: Int,
        available: List<Int>,
        taken: (Int) -> Boolean,
    ): List<Int> =
        (listOf(selected) + available)
            .distinct()
            .filterNot(taken)

    /** Valid presentation displays other than the primary one, labelled with name and physical size. */
    fun available(displayManager: DisplayManager, primaryDisplayId: Int = 0): List<SecondScreenDisplay> =
        displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .asSequence()
            .filter {
                // Requires the presentation flag on top of the presentation category, and always
                // leaves out the primary display.
                it.isValid && it.displayId != primaryDisplayId &&
                    (it.flags and Display.FLAG_PRESENTATION) != 0
            }
            .map {
                // The label uses the physical resolution of the display's current mode.
                val mode = it.mode
                SecondScreenDisplay(
                    it.displayId,
                    "${it.name} · ${mode.physicalWidth}×${mode.physicalHeight}",
                )
            }
            .toList()
}

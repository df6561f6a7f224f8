package com.taldevik.launcher.ui

import com.taldevik.launcher.input.SecondScreenMode

/**
 * Has no menu action and reports the menu hidden unless the caller supplies them.
 */
class ScreenPicker(
    val modes: List<SecondScreenMode>,
    val current: SecondScreenMode,
    val onPick: (SecondScreenMode) -> Unit,
    val onMenu: (() -> Unit)? = null,
    val menuShown: Boolean = false,
)

/**
 * The modes a second-screen picker offers, in [SecondScreenMode] order: NONE (turning the second
 * screen off) only when [none] asks for it, the Deck controls only with a Deck pad, the dashboard
 * only with pages, the desktop only when one is available. The menu is never listed: the picker
 * offers it through [ScreenPicker.onMenu] where it can be opened.
 */
fun secondScreenModes(
    none: Boolean,
    deckPad: Boolean,
    hasPages: Boolean,
    desktopAvailable: Boolean,
): List<SecondScreenMode> = SecondScreenMode.entries.filter { mode ->
    when (mode) {
        SecondScreenMode.NONE -> none
        SecondScreenMode.MENU -> false
        SecondScreenMode.DECK_CONTROLS -> deckPad
        SecondScreenMode.DASHBOARD -> hasPages
        SecondScreenMode.DESKTOP -> desktopAvailable
        else -> true
    }
}

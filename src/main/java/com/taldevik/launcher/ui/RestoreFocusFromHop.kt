/*
 * Returns focus to the control recorded in Hops.restore, reselecting its rail first when needed; a
 * record from the sheet surface is left untouched.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import kotlinx.coroutines.delay

internal suspend fun restoreFocusFromHop(
    inputModeManager: InputModeManager,
    frontFocus: FrontFocus,
    selected: MutableState<String>,
    anyFocused: MutableState<Boolean>
) {
    val origin = Hops.restore ?: return
    if (origin.surface == "sheet") return
    // Cleared before any later return, so each record is used at most once.
    Hops.restore = null
    // A rail owning the selection is kept, for example rail "games" with selection "app:x".
    if (origin.rail != selected.value &&
        !(origin.rail == "games" && selected.value.startsWith("app:")) &&
        !(origin.rail == "soundtracks" && selected.value.startsWith("sound:"))) {
        selected.value = origin.rail
    }
    delay(Motion.ms(200))
    if (inputModeManager.inputMode != InputMode.Keyboard) return
    frontFocus.last = origin.control
    // Prefer the exact control; fall back to the pane entry.
    focusWithinFrames(
        condition = { frontFocus.last == origin.control && anyFocused.value },
        target = { frontFocus.items[origin.control] ?: frontFocus.paneEntry() },
    )
}

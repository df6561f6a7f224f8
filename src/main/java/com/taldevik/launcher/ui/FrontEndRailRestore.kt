package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import kotlinx.coroutines.delay

/**
 * One-shot effect that consumes the pending hop restore: it reselects the hop's rail if needed,
 * then sets the keyboard context to the hop's control and walks focus back onto it.
 */
internal suspend fun frontEndRailRestore(
    inputModeManager: InputModeManager,
    frontFocus: FrontFocus, selected: MutableState<String>,
    anyFocused: MutableState<Boolean>,
) {
    val hop = Hops.restore ?: return
    // Restores that originate from a sheet are left in place.
    if (hop.surface == "sheet") return
    // Cleared before the first suspension, so each restore is consumed at most once, even if this
    // effect is cancelled.
    Hops.restore = null
    // A "games" hop leaves an "app:" selection in place instead of switching the rail back.
    if (hop.rail != selected.value &&
        !(hop.rail == "games" && selected.value.startsWith("app:"))) selected.value = hop.rail
    delay(Motion.ms(200))
    if (inputModeManager.inputMode != InputMode.Keyboard) return
    frontFocus.last = hop.control
    focusWithinFrames({ frontFocus.last == hop.control && anyFocused.value }) {
        // Falls back to the pane entry when the hop's control has no registered requester.
        frontFocus.items[hop.control] ?: frontFocus.paneEntry()
    }
}

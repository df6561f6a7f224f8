package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One-shot effect that moves keyboard focus from the rail into the body pane after a rail
 * selection. The walk waits for a primary pane to attach ([frontEndPrimaryAttached]);
 * `withTimeoutOrNull` bounds that wait.
 */
internal suspend fun frontEndPaneFocus(
    processSettingsPageVisible: Boolean, inputModeManager: InputModeManager,
    s: FrontEndState, railPicks: MutableState<Int>,
    frontFocus: FrontFocus, focusManager: FocusManager,
    anyFocused: MutableState<Boolean>, paneRequester: FocusRequester,
) {
    // No walk before the first rail pick, or while the process settings page is visible.
    if (railPicks.value == 0 || processSettingsPageVisible) return
    delay(Motion.ms(200))
    // Checked after the delay, so switching away from keyboard input during the wait cancels the
    // walk.
    if (inputModeManager.inputMode != InputMode.Keyboard) return
    // No primary pane attached in time: on dual screens focus the dual pane instead.
    if (withTimeoutOrNull(1_000L) { frontEndPrimaryAttached(frontFocus) } == null) {
        if (s.dualScreen) focusDualPane(focusManager, anyFocused, paneRequester)
        return
    }
    // The walk is done once no rail item holds focus and something else does.
    focusWithinFrames({ frontFocus.focusedRail == null && anyFocused.value }) {
        frontFocus.paneEntry()
    }
}

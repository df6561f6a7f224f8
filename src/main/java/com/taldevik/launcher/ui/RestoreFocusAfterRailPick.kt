/*
 * After at least one rail pick, moves keyboard focus into the shown page once the delay passes,
 * provided input is in keyboard mode. If no primary focusable attaches in time, only a dual-screen
 * layout gets its pane focused. Otherwise focus goes to the pane entry, and the condition requires
 * no rail to hold focus.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun restoreFocusAfterRailPick(
    processSettingsPageVisible: Boolean,
    inputModeManager: InputModeManager,
    frontEndState: FrontEndState,
    railPicks: MutableState<Int>,
    frontFocus: FrontFocus,
    focusManager: FocusManager,
    anyFocused: MutableState<Boolean>,
    paneRequester: FocusRequester
) {
    if (railPicks.value == 0 || processSettingsPageVisible) return
    delay(Motion.ms(200))
    if (inputModeManager.inputMode != InputMode.Keyboard) return
    // Wait for the incoming page to register its primary focusables.
    val seen =
        withTimeoutOrNull(1000) {
            // first suspends until primaryAttached is above zero; withTimeoutOrNull returns null
            // if 1000 ms pass first.
            snapshotFlow { frontFocus.primaryAttached > 0 }.first { it }
        }
    if (seen == null) {
        // Nothing registered in time: on dual screen, refocus the pane.
        if (frontEndState.dualScreen) {
            focusDualPane(focusManager, anyFocused, paneRequester)
        }
        return
    }
    focusWithinFrames(
        condition = { frontFocus.focusedRail == null && anyFocused.value },
        target = { frontFocus.paneEntry() },
    )
}

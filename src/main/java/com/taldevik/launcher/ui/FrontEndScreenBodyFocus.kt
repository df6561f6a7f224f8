package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.platform.WindowInfo
import kotlinx.coroutines.flow.first

/** Once the window is focused, switches to keyboard input mode and moves focus into the
 *  dual pane or the primary / rail target. */
internal suspend fun FrontEndScreenBodyFocus(processSettingsPageVisible: Boolean, inputModeManager: InputModeManager, state: FrontEndState, frontFocus: FrontFocus, window: WindowInfo, focusManager: FocusManager, anyFocused: MutableState<Boolean>, paneRequester: FocusRequester?, railSelection: String) {
    // Nothing to do while the process settings page is visible.
    if (processSettingsPageVisible) return
    // Wait until the window has focus.
    snapshotFlow { window.isWindowFocused }.first { isFocused -> isFocused }
    // Requests keyboard mode only when it is not already the active mode.
    if (inputModeManager.inputMode != InputMode.Keyboard) inputModeManager.requestInputMode(InputMode.Keyboard)
    // The dual pane gets focus only when the screen is dual and no primary target is attached.
    // Otherwise focus goes to the primary target if one is attached, or to the rail for
    // railSelection.
    if (state.dualScreen && frontFocus.primaryAttached == 0) focusDualPane(focusManager, anyFocused, paneRequester)
    else focusWithinFrames({ anyFocused.value }) { if (frontFocus.primaryAttached > 0) frontFocus.primary else frontFocus.railFor(railSelection) }
}

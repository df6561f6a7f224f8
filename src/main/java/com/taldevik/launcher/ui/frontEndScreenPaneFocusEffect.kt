package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.platform.WindowInfo
import kotlinx.coroutines.flow.first
import androidx.compose.runtime.snapshotFlow

suspend fun frontEndScreenPaneFocusEffect(
    processSettingsPageVisible: Boolean,
  inputModeManager: InputModeManager,
  state: FrontEndState,
  frontFocus: FrontFocus,
  window: WindowInfo,
  focusManager: FocusManager,
  anyFocused: MutableState<Boolean>,
  paneRequester: FocusRequester,
  railSelection: String,
) {
  // Nothing is seeded while the settings page is visible.
  if (processSettingsPageVisible) return
  // Wait until the window has focus, switch to keyboard input mode, then land focus on the dual
  // pane or on the primary content / remembered rail.
  snapshotFlow { window.isWindowFocused }.first { it }
  // Switches only when not already in keyboard mode.
  if (inputModeManager.inputMode != InputMode.Keyboard) {
    inputModeManager.requestInputMode(InputMode.Keyboard)
  }
  // The dual pane gets focus only when no primary content target is attached. Otherwise the
  // primary target wins over the remembered rail.
  if (state.dualScreen && frontFocus.primaryAttached == 0) {
    focusDualPane(focusManager, anyFocused, paneRequester)
  } else focusWithinFrames(
      { anyFocused.value },
      { if (frontFocus.primaryAttached > 0) frontFocus.primary else frontFocus.railFor(railSelection) },
    )
}

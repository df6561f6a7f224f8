package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import com.taldevik.launcher.R
import kotlinx.coroutines.delay

suspend fun frontEndScreenFocusEffect(
    processSettingsPageVisible: Boolean,
  inputModeManager: InputModeManager,
  state: FrontEndState,
  androidContext: Context,
  frontFocus: FrontFocus,
  anyFocused: MutableState<Boolean>,
  focusManager: FocusManager,
  paneRequester: FocusRequester,
  railSelection: String,
) {
  if (processSettingsPageVisible) return
  // After a short delay, seed focus only while in keyboard input mode. The Performance page
  // lands on its back button instead.
  delay(Motion.ms(200))
  // Unlike the pane effect, this never requests keyboard mode. Any other mode leaves focus alone.
  if (inputModeManager.inputMode != InputMode.Keyboard) return

  if (state.pageKey == "performance") {
    // The lookup key includes the localized mode_back label, so it varies with the locale.
    val perfBack = "back:" + androidContext.getString(R.string.mode_back)
    focusWithinFrames(
        {
          // Counts as done only when the back button itself holds focus and no rail does.
          frontFocus.last == perfBack && anyFocused.value && frontFocus.focusedRail == null
        },
      { frontFocus.items[perfBack] ?: FocusRequester.Default },
    )
    // Skips the general seeding below, even when nothing is focused.
    return
  }

  // Only seed content focus if nothing is focused yet.
  if (anyFocused.value) return
  if (state.dualScreen && frontFocus.primaryAttached == 0) {
    focusDualPane(focusManager, anyFocused, paneRequester)
  } else focusWithinFrames(
      { anyFocused.value },
      { if (frontFocus.primaryAttached > 0) frontFocus.primary else frontFocus.railFor(railSelection) },
    )
}

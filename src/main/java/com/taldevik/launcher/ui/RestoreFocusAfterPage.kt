/*
 * After a page change and a short delay, puts keyboard focus back on a control, unless the process
 * settings page is visible or input is not in keyboard mode. The performance page aims at its back
 * control. Other pages act only when nothing holds focus: a dual-screen layout with no primary
 * focusables gets its pane focused, and any other layout gets the primary focusable or the
 * selected rail's entry.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import com.taldevik.launcher.R
import kotlinx.coroutines.delay

internal suspend fun restoreFocusAfterPage(
    processSettingsPageVisible: Boolean,
    inputModeManager: InputModeManager,
    frontEndState: FrontEndState,
    androidContext: Context,
    frontFocus: FrontFocus,
    anyFocused: MutableState<Boolean>,
    focusManager: FocusManager,
    paneRequester: FocusRequester,
    railSelection: String
) {
                if (processSettingsPageVisible) return
                delay(Motion.ms(200))
                // Checked after the delay, so a switch away from keyboard input during the wait
                // skips the restore.
                if (inputModeManager.inputMode != InputMode.Keyboard) return
                if (frontEndState.pageKey == "performance") {
                    // The key joins "back:" with the localized back label; if frontFocus.items has
                    // no entry for it, FocusRequester.Default is the target.
                    val back = "back:" + androidContext.getString(R.string.mode_back)
                    focusWithinFrames(
                        condition = {
                            frontFocus.last == back && anyFocused.value &&
                                frontFocus.focusedRail == null
                        },
                        target = { frontFocus.items[back] ?: FocusRequester.Default },
                    )
                } else if (!anyFocused.value) {
                    // Dual screen with no primary focusables attached: focus the pane instead.
                    if (frontEndState.dualScreen && frontFocus.primaryAttached == 0) {
                        focusDualPane(focusManager, anyFocused, paneRequester)
                    } else {
                        // Targets the primary focusable when at least one is attached, otherwise
                        // the rail returned for railSelection; the condition is met once anything
                        // is focused.
                        focusWithinFrames(
                            condition = { anyFocused.value },
                            target = {
                                if (frontFocus.primaryAttached > 0) frontFocus.primary
                                else frontFocus.railFor(railSelection)
                            },
                        )
                    }
                }
}

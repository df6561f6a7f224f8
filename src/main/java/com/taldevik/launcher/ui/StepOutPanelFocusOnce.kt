/*
 * Requests keyboard focus on the first item once, a frame after the panel is open and grown, and
 * only in keyboard input mode.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

/** One-shot focus on [first] a frame after the panel has grown. */
internal suspend fun stepOutPanelFocusOnce(
    open: Boolean,
    grown: MutableState<Boolean>,
    inputMode: InputModeManager,
    first: FocusRequester,
) {
    if (!open || !grown.value || inputMode.inputMode != InputMode.Keyboard) return
    // Suspends until the next frame so the request comes after the grown panel has been composed.
    withFrameNanos { }
    // Any exception from requestFocus is swallowed.
    runCatching { first.requestFocus() }
}

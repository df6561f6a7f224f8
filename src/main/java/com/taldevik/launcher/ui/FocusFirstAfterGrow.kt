package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

// Keyboard/D-pad: focus the first tile only after the plate has grown, one frame
// later. Gated on `inputMode == Keyboard`: a touch open must never grab focus.
suspend fun focusFirstAfterGrow(
    open: Boolean,
    inputMode: InputModeManager,
    grown: MutableState<Boolean>,
    first: FocusRequester,
) {
    // If the plate has not grown yet, nothing is focused and there is no frame wait.
    if (!open || !grown.value || inputMode.inputMode != InputMode.Keyboard) return
    withFrameNanos { }
    // A failed focus request is ignored instead of ending the calling coroutine.
    runCatching { first.requestFocus() }
}

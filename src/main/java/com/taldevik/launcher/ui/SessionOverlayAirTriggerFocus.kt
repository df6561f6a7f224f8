package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Syncs the shown state with rateOpen, waits one frame, then moves keyboard focus.
internal suspend fun runAirTriggerFocus(
    isKeyboard: Boolean,
    shown: MutableState<Boolean>,
    rateOpen: MutableState<Boolean>,
    first: FocusRequester,
    arrowFocus: FocusRequester,
) {
    if (shown.value == rateOpen.value) return
    shown.value = rateOpen.value
    // One frame lets the new content compose before focus targets it.
    withFrameNanos {}
    if (isKeyboard) {
        // Any exception from requestFocus is swallowed, so focus failures never propagate.
        runCatching {
            (if (rateOpen.value) first else arrowFocus).requestFocus()
        }
    }
}

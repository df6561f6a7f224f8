/*
 * Keeps requesting keyboard focus on the first item of a measured, open panel, starting after a
 * fixed delay and trying once per frame up to 30 times, until holdsFocus reports focus.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay

/** Retries focusing [first] once per frame, up to 30 frames, until the panel holds focus. */
private suspend fun stepOutPanelFocusRetry(
    open: Boolean,
    measured: MutableState<IntSize?>,
    holdsFocus: MutableState<Boolean>,
    inputMode: InputModeManager,
    first: FocusRequester,
) {
    if (!open || measured.value == null || inputMode.inputMode != InputMode.Keyboard) return
    delay(Motion.ms(300))
    repeat(30) {
        withFrameNanos { }
        // Checked after the frame wait, so focus gained from the previous request ends the loop
        // without another request.
        if (holdsFocus.value) return
        runCatching { first.requestFocus() }
    }
}

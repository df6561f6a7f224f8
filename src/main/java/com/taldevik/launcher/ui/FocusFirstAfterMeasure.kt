package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay

// Keyboard/D-pad: focus the first tile only once the content has been measured.
// Gated on `inputMode == Keyboard` so a touch open never grabs focus.
suspend fun focusFirstAfterMeasure(
    open: Boolean,
    inputMode: InputModeManager,
    measured: MutableState<IntSize?>,
    first: FocusRequester,
) {
    // A null size means no measure pass has finished yet, so this returns without focusing and
    // waits for a later call.
    if (!open || measured.value == null || inputMode.inputMode != InputMode.Keyboard) {
        return
    }
    // Settle beat before the first focus lands.
    delay(Motion.ms(300))
    // One more frame so focus lands on a settled composition.
    withFrameNanos { }
    // A failed focus request is dropped, for example when the tile has left composition during the
    // delay.
    runCatching { first.requestFocus() }
}

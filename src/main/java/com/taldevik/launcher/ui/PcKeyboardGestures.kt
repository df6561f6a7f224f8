package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes each press and its release, so they go no further. */
internal suspend fun PointerInputScope.pcKeyboardGestures() {
    // The down and up are consumed so other handlers ignore them; null means cancelled, with no
    // up.
    awaitEachGesture { val firstDown = awaitFirstDown(); firstDown.consume(); waitForUpOrCancellation()?.consume() }
}

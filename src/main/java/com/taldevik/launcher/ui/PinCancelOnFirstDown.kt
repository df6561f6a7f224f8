package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Waits for the first pointer down, consumes it and cancels. */
internal suspend fun AwaitPointerEventScope.pinCancelOnFirstDown(onCancel: () -> Unit) {
    // The default awaitFirstDown ignores downs that are already consumed, so cancelling needs a
    // fresh touch.
    awaitFirstDown().consume()
    onCancel()
}

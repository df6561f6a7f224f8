package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Consumes the first press of a gesture, then closes.
private suspend fun AwaitPointerEventScope.closeOnTap(close: () -> Unit) {
    // awaitFirstDown waits for an unconsumed press by default, so a press already handled
    // elsewhere never closes.
    awaitFirstDown().consume(); close()
}

package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Consumes the first press of a gesture, even one that was already consumed.
internal suspend fun AwaitPointerEventScope.consumeFirstDown() {
    // Only the down is consumed; moves and the release still reach other handlers.
    awaitFirstDown(requireUnconsumed = false).consume()
}

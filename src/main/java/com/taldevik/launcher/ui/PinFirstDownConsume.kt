package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Consumes the first pointer down, even one that is already consumed. */
internal suspend fun AwaitPointerEventScope.pinFirstDownConsume() {
    // Consuming marks the down, so handlers that check consumption skip it.
    awaitFirstDown(requireUnconsumed = false).consume()
}

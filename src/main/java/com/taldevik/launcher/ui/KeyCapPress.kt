package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Press handling for a key cap: on press marks [down] and fires [onDown]; when the press ends or is
 *  cancelled, always clears [down] and fires [onUp]. */
internal suspend fun AwaitPointerEventScope.keyCapPress(onDown: () -> Unit, onUp: () -> Unit, down: MutableState<Boolean>) {
    val press = awaitFirstDown()
    // Consuming the press keeps other pointer handlers from acting on it.
    press.consume()
    down.value = true
    onDown()
    try {
        waitForUpOrCancellation()?.consume()
    } finally {
        // The finally block also runs on cancellation, so the cap never stays marked down.
        down.value = false
        onUp()
    }
}

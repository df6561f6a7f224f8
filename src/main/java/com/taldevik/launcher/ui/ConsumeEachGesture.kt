/*
 * Loops over gestures, consuming the first press of each, even already-consumed ones.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.consumeEachGesture() {
    awaitEachGesture { consumeFirstDown() }
}

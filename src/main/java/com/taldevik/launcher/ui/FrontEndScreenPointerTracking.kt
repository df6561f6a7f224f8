package com.taldevik.launcher.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Watches pointer events in the initial pass and reports the position of each newly pressed
 * pointer to [StoresMotion].
 */
internal suspend fun AwaitPointerEventScope.trackPointerTouches() {
    while (true) {
        // The Initial pass sees each event before child handlers can consume it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only the first pointer that goes down in an event is reported.
        event.changes.firstOrNull { c -> c.pressed && !c.previousPressed }?.let { c -> StoresMotion.touched(c.position) }
    }
}

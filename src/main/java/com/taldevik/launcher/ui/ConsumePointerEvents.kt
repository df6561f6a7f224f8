package com.taldevik.launcher.ui

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consume every pointer change over a region in the initial pass, so touches never fall through a
 * stacked layer to what lies below it.
 */
internal suspend fun PointerInputScope.consumePointerEvents() {
    awaitPointerEventScope {
        while (true) {
            // Initial pass reaches this handler before its children and before Main-pass handlers,
            // so those see already-consumed changes.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
        }
    }
}

package com.taldevik.launcher

import androidx.compose.ui.input.pointer.PointerInputScope

// Keeps awaiting pointer events over the swapped top panel without handling them.
internal suspend fun PointerInputScope.observePointerEvents() {
    // The loop never exits on its own; only coroutine cancellation ends it.
    awaitPointerEventScope { while (true) awaitPointerEvent() }
}

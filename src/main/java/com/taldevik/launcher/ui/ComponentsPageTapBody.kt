package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps on the body without acting on them.
internal suspend fun PointerInputScope.tapBody() {
    // The empty handler is deliberate; anything added here would run on every body tap.
    detectTapGestures(
        onTap = {},
    )
}

package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Declare detectTaps as top-level suspend function
suspend fun PointerInputScope.detectTaps() {
    // The empty onTap still lets the detector consume taps, and the call suspends until the input
    // scope is cancelled.
    detectTapGestures(
        onTap = { }
    )
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.mutableIntStateOf

// Shared counter held in Compose snapshot state; [reset] writes 0 to the same state.
internal object RingVeil {
    private var state = mutableIntStateOf(0)

    var count: Int
        get() = state.intValue
        set(value) { state.intValue = value }

    /**
     * Writes 0 to the existing state object so that current readers see the change.
     */
    internal fun reset() {
        state.intValue = 0
    }
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.mutableIntStateOf

// Shared counter held in Compose snapshot state; [reset] replaces the state with a fresh one.
internal object RingVeil {
    private var state = mutableIntStateOf(0)

    var count: Int
        get() = state.intValue
        set(value) { state.intValue = value }

    /**
     * A new state object replaces the old one rather than writing 0 to it.
     */
    internal fun reset() {
        state = mutableIntStateOf(0)
    }
}

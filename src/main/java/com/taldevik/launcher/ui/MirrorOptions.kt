package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Shared open state of the mirror options card, so other screens can open it. */
object MirrorOptions {
    /**
     * A single shared Compose state, so any screen setting it recomposes every reader.
     */
    val open: MutableState<Boolean> = mutableStateOf(false)
}

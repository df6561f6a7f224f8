package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Composables that read count recompose whenever it changes.
 */
object ScreenTaps {
    // Snapshot-backed counter, observable from composition.
    var count by mutableStateOf(0)
}

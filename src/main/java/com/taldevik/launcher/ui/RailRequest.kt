package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Key of the rail entry that should be selected next, if any.
object RailRequest {
    /**
     * Writes recompose any reader. Null means no selection is pending.
     */
    var key: String? by mutableStateOf(null)
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

// Process-wide state of the Manage view: where focus returns to, whether it is open,
// and the custom toggle.
object ManageStores {
    /**
     * Plain field, not snapshot state, so changing it triggers no recomposition.
     */
    var returnTo: FocusRequester? = null
    var open by mutableStateOf(false)
    var custom by mutableStateOf(false)
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object SetupTabs {
    /**
     * These flags are plain fields, not Compose state; writing them triggers no recomposition,
     * unlike openSection.
     */
    var focusTabs = false
    var openLauncher = false
    var openOverview = false

    /** The card subpage to open, or null for none. */
    var openSection by mutableStateOf<SettingsSection?>(null)
}

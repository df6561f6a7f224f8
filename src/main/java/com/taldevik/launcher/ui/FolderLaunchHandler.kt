package com.taldevik.launcher.ui

import com.taldevik.launcher.HomeApp

// Launching an app closes the folder panel.
private class FolderLaunchHandler(
    private val onClose: () -> Unit,
    private val onLaunch: (HomeApp.LaunchableApp) -> Unit,
) : (HomeApp.LaunchableApp) -> Unit {
    override fun invoke(it: HomeApp.LaunchableApp) {
        // The close request always comes before the launch.
        onClose()
        onLaunch(it)
    }
}

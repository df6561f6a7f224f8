/*
 * Builds one list for DesktopWall: each installed emulator's iconRes, then each user app's icon,
 * skipping null icons.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.UserApps

@Composable
internal fun DesktopPageInstalledIcons(installed: List<Library.Emulator>, apps: List<UserApps.App>) {
    DesktopWall(
        installed.map { it.iconRes } + apps.mapNotNull { app -> app.icon },
    )
}

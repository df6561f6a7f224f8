package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.ea.EaUpdates

/**
 * The update button for installed EA games: checks for an update on appear and
 * shows up only when one is available.
 */
@Composable
fun EaUpdateButton(installed: InstalledStoreGame, enabled: Boolean) {
    val context = LocalContext.current
    // Checks again when the game or its installed version changes.
    LaunchedEffect(installed.key, installed.sidecar.installVersion) {
        EaUpdates.check(context, installed)
    }
    // Hidden until the check records an update for this key.
    if (EaUpdates.available[installed.key] == null) return
    SecondaryButton(stringResource(R.string.common_update), enabled) {
        EaUpdates.start(context, installed)
    }
}

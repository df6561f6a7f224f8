/*
 * Shows a secondary button that calls actions.onSteamRepair and stays disabled while settings
 * report a repair as queued, so it can't be pressed until that flag clears.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

class SteamRepairButtonContent(
    private val settings: ModeSettings,
    private val actions: ModeSettingsActions,
) {
    @Composable
    operator fun invoke() {
        SecondaryButton(
            label = stringResource(R.string.mode_steam_repair_button),
            enabled = !settings.steamRepairQueued,
            onClick = actions.onSteamRepair,
        )
    }
}

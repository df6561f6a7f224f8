package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/**
 * The Steam repair button; it is disabled once a repair is queued.
 */
@Composable
internal fun ModeSheetSteamRepairButton(
    settings: ModeSettings,
    actions: ModeSettingsActions,
) {
    // The button is enabled only while steamRepairQueued is false, so this button cannot queue a
    // second repair.
    SecondaryButton(
        stringResource(R.string.mode_steam_repair_button),
        onClick = actions.onSteamRepair,
        enabled = !settings.steamRepairQueued,
    )
}

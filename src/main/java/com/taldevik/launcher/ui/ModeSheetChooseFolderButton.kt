package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** The secondary "Choose a folder" button. */
@Composable
internal fun ModeSheetChooseFolderButton(
    settings: ModeSettings,
    actions: ModeSettingsActions,
) {
    // Disabled once four libraries are set.
    SecondaryButton(
        stringResource(R.string.mode_choose_folder),
        onClick = actions.onAddSteamLibrary,
        enabled = settings.steamLibraries.size < 4,
    )
}

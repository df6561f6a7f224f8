package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SteamLibraries

/** The button that adds the path of a found Steam library. */
@Composable
internal fun ModeSheetAddFoundButton(
    found: SteamLibraries.Found,
    actions: ModeSettingsActions,
) {
    // Only found.path is passed on, and the button stretches to the full width of its container.
    SecondaryButton(
        stringResource(R.string.libraries_add_found),
        onClick = { actions.onAddFoundSteamLibrary(found.path) },
        fillWidth = true,
    )
}

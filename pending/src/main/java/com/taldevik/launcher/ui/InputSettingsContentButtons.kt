package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.SavedInputProfile

/** Profile actions: Rename, Copy, Reset, and Delete for profiles other than "game" and "desktop". */
@Composable
internal fun inputSettingsContentButtons(
    ui: InputSettingsUiState,
    profile: SavedInputProfile,
) {
    SecondaryButton(stringResource(R.string.input_rename), onClick = {
        inputSettingsContentRename(
            ui, R.string.input_rename, profile.name
        ) { newName ->
            inputSettingsContentUpdate(ui) { it.withProfile(profile.copy(name = newName)) }
        }
    })
    SecondaryButton(stringResource(R.string.input_copy_profile), onClick = {
        inputSettingsContentNewProfile(ui, profile, copy = true)
    })
    // Reset runs only after the user confirms, and it acts on the selected profile id.
    SecondaryButton(stringResource(R.string.input_reset_actions), onClick = {
        ui.confirmation = InputConfirmation(
            ui.context.getString(R.string.input_reset_actions),
            ui.context.getString(R.string.input_reset_profile_detail, profile.name),
        ) {
            inputSettingsContentUpdate(ui) { it.resetProfile(ui.selectedProfileId) }
        }
    })
    // The "game" and "desktop" profiles never get a Delete button, though they can still be
    // renamed, copied and reset.
    if (ui.selectedProfileId !in listOf("game", "desktop")) {
        SecondaryButton(stringResource(R.string.input_delete), onClick = {
            ui.confirmation = InputConfirmation(
                ui.context.getString(R.string.input_delete),
                ui.context.getString(R.string.input_delete_profile_detail, profile.name),
            ) {
                // Selection moves back to "game" and the page returns home only when removal
                // reports success; otherwise the current profile stays selected.
                if (inputSettingsContentUpdate(ui) { it.removeProfile(ui.selectedProfileId) }) {
                    ui.selectedProfileId = "game"
                    inputSettingsContentGo(ui, InputPage.HOME)
                }
            }
        })
    }
}

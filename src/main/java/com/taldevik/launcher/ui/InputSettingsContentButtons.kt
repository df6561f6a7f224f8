/*
 * Builds the action buttons for one input profile. No button changes the library directly. Each
 * one either stores a request in shared state (naming or confirmation) whose callback later runs
 * update, or hands off to createProfile. Every change goes through update with a transform of the
 * InputLibrary, and that call's Boolean result decides whether any follow-up navigation happens.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.SavedInputProfile

/** Profile actions: Rename, Copy, Reset, and Delete for profiles other than "game" and "desktop". */
@Composable
internal fun inputSettingsContentButtons(
    profile: SavedInputProfile,
    context: Context,
    onChanged: () -> Unit,
    host: MenuHost,
    library: MutableState<InputLibrary>,
    error: MutableState<String?>,
    naming: MutableState<InputNameRequest?>,
    profileId: MutableState<String>,
    page: MutableState<InputPage>,
    confirmation: MutableState<InputConfirmation?>,
) {
    // The naming callback ignores its second and third arguments. It only replaces the name on a
    // copy of the profile passed in, so the profile's other fields stay as they were.
    SecondaryButton(stringResource(R.string.input_rename), onClick = {
        naming.value = InputNameRequest(
            R.string.input_rename, profile.name
        ) { newName, _, _ ->
            update(context, onChanged, library, error) { it.withProfile(profile.copy(name = newName)) }
        }
    })
    SecondaryButton(stringResource(R.string.input_copy_profile), onClick = {
        createProfile(profile, library, profileId, context, onChanged, error, host, page, naming, copy = true)
    })
    SecondaryButton(stringResource(R.string.input_reset_actions), onClick = {
        confirmation.value = InputConfirmation(
            context.getString(R.string.input_reset_actions),
            context.getString(R.string.input_reset_profile_detail, profile.name),
        ) {
            // Reset targets the id in profileId.value as read when the confirmation runs, not the
            // captured profile object.
            update(context, onChanged, library, error) { it.resetProfile(profileId.value) }
        }
    })
    if (profileId.value !in listOf("game", "desktop")) {
        SecondaryButton(stringResource(R.string.input_delete), onClick = {
            confirmation.value = InputConfirmation(
                context.getString(R.string.input_delete),
                context.getString(R.string.input_delete_profile_detail, profile.name),
            ) {
                if (update(context, onChanged, library, error) { it.removeProfile(profileId.value) }) {
                    // Only after update reports success does the selection fall back to "game" and
                    // the page return to HOME. This composable never offers "game" for deletion,
                    // so the fallback id is one this button cannot remove. On failure both the
                    // selection and the page stay unchanged.
                    profileId.value = "game"
                    go(host, page, InputPage.HOME)
                }
            }
        })
    }
}

/*
 * Lists every saved input profile as a navigation row and ends with a button to create a new one.
 * Clicking a row stores that profile's id in profileIdState and then moves to the PROFILE page.
 * Each row can carry a label saying whether that profile is the default for games, for the
 * desktop, or for both.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.SavedInputProfile

internal class ProfileSettingsContent(
    private val host: MenuHost,
    private val libraryState: MutableState<InputLibrary>,
    private val profileIdState: MutableState<String>,
    private val pageState: MutableState<InputPage>,
    private val namingState: MutableState<InputNameRequest?>,
    private val context: Context,
    private val profile: SavedInputProfile,
    private val onChanged: () -> Unit,
    private val errorState: MutableState<String?>,
) {

    /**
     * Reads libraryState.value while composing, so replacing the library recomposes the list.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Rows follow the order of the library's profiles list.
        libraryState.value.profiles.forEach { candidate ->
            val default = when (candidate.id) {
                // Steam is checked first, so a profile that is both defaults lands here. For
                // example, with steam == desktop == "a", profile "a" gets the both label.
                libraryState.value.steam -> if (libraryState.value.desktop == candidate.id) {
                    stringResource(R.string.input_default_both)
                } else {
                    // The profile is the steam default but not the desktop default.
                    stringResource(R.string.input_default_game)
                }
                // Only reached when the profile is not the steam default.
                libraryState.value.desktop -> stringResource(R.string.input_default_desktop)
                else -> null
            }
            // The test tag uses the profile id, so each row has its own tag as long as ids differ.
            InputNavigationRow(
                candidate.name,
                default,
                modifier = Modifier.testTag("input-profile-${candidate.id}"),
                onClick = remember(candidate, host) {
                    {
                        // The id is set before navigating, so the PROFILE page opens with this
                        // profile already selected.
                        profileIdState.value = candidate.id
                        go(host, pageState, InputPage.PROFILE)
                    }
                },
            )
        }
        // createProfile gets the shared state holders and the current profile. What it does with
        // them is not shown here.
        PadTextButton(
            remember(profile, context, onChanged, host) {
                { createProfile(profile, libraryState, profileIdState, context, onChanged, errorState, host, pageState, namingState, false) }
            },
            Modifier.padding(8.dp),
        ) { Text(stringResource(R.string.input_create)) }
    }
}

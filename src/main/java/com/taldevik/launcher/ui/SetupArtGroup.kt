/*
 * Wraps the art settings in a titled SettingsGroup and passes every argument unchanged to
 * SetupArtGroupContent.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun SetupArtGroup(
    host: MenuHost,
    state: FrontEndState,
    actions: FrontEndActions,
    editSgdbKey: MutableState<Boolean>,
) {
    SettingsGroup(stringResource(R.string.setup_group_art)) {
        SetupArtGroupContent(host, state, actions, editSgdbKey)
    }
}

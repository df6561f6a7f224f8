/*
 * Places the download rows in a SettingsGroup under the download title. Host, state, actions and
 * the two edit flags are forwarded unchanged, so DownloadSettingsItems can set the flags when an
 * edit button is pressed.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R

@Composable
internal fun DownloadSettingsGroup(
    host: MenuHost,
    state: FrontEndState,
    actions: FrontEndActions,
    editDownloadPrefixDelegate: MutableState<Boolean>,
    editDownloadProxyDelegate: MutableState<Boolean>,
) {
    SettingsGroup(
        title = stringResource(R.string.setup_group_download),
        content = {
            DownloadSettingsItems(
                host,
                state,
                actions,
                editDownloadPrefixDelegate,
                editDownloadProxyDelegate
            )
        }
    )
}

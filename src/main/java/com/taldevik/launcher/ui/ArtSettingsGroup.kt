/*
 * Wraps the artwork rows in a titled settings group, building an ArtSettingsContent on each
 * composition and entering it with with(...) so its ColumnScope invoke can run.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R

internal class ArtSettingsGroup(
    private val host: MenuHost,
    private val frontEndState: FrontEndState,
    private val actions: FrontEndActions,
    private val editSgdbKey: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        SettingsGroup(stringResource(R.string.setup_group_art)) {
            with(ArtSettingsContent(host, frontEndState, actions, editSgdbKey)) { invoke() }
        }
    }
}

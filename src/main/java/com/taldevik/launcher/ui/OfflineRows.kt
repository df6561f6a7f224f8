/*
 * Renders the offline toggles in a setup column: an auto-offline switch, then a manual offline
 * switch that is shown only while auto is off. Both stay disabled until an offline account exists.
 * Presses go to FrontEndActions, and the new checked value is ignored.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R

@Composable
internal fun ColumnScope.OfflineRows(
    host: MenuHost,
    state: FrontEndState,
    actions: FrontEndActions,
) {
    // A null account means nobody is signed in. An empty name still counts as signed in and is
    // shown as unnamed.
    val note =
        state.offlineAccount?.let {
            if (it.isEmpty()) stringResource(R.string.setup_signed_in_unnamed) else stringResource(R.string.setup_signed_in, it)
        } ?: stringResource(R.string.setup_sign_in_first)
    ToggleRow(
        host,
        "offline-auto",
        stringResource(R.string.setup_offline_auto),
        note,
        state.offlineAuto,
        state.offlineAccount != null,
    ) { _ -> actions.onOfflineAuto() }
    if (!state.offlineAuto) {
        ToggleRow(
            host,
            "offline",
            stringResource(R.string.setup_offline),
            null,
            checked = state.offline,
            enabled = state.offlineAccount != null,
        ) { _ -> actions.onOffline() }
    }
}

/*
 * Builds the offline-mode toggle row as a ColumnScope lambda for the caller to place, with its
 * summary text chosen from the offline account name.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** Offline-mode toggle row, summarised with the offline account's sign-in state. */
@Composable
internal fun steamExtrasRow(host: MenuHost, state: FrontEndState, actions: FrontEndActions): @Composable ColumnScope.() -> Unit {
    return {
        val offlineName = state.offlineAccount
        // A null name means no offline account, so the row asks to sign in first and is disabled;
        // an empty name reads as signed in without a name.
        val account = if (offlineName != null) {
            if (offlineName.isEmpty()) stringResource(R.string.setup_signed_in_unnamed)
            else stringResource(R.string.setup_signed_in, offlineName)
        } else stringResource(R.string.setup_sign_in_first)
        // The toggle ignores the new value and only calls onOffline, so that action decides the
        // next state.
        val setOffline = remember(actions) { { _: Boolean -> actions.onOffline() } }
        ToggleRow(host, "offline", stringResource(R.string.setup_offline), account, state.offline, state.offlineAccount != null, onChange = setOffline)
    }
}

/*
 * Renders the account line of the setup checks as one CheckRow. Its status comes from signedIn,
 * and its text comes separately from the offline account name and the offline flag.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun SetupAccountCheck(state: FrontEndState, signedIn: Boolean, showDivider: Boolean) {
    CheckRow(
        if (signedIn) CheckState.OK else CheckState.WARN,
        stringResource(R.string.setup_account),
        state.offlineAccount?.let { name ->
            when {
                // An empty name still counts as having an account and gets the unnamed text. Only
                // a null offlineAccount falls through to the sign-in prompt.
                name.isEmpty() -> stringResource(if (state.offline) R.string.setup_signed_in_offline_unnamed else R.string.setup_signed_in_unnamed)
                state.offline -> stringResource(R.string.setup_signed_in_offline, name)
                else -> stringResource(R.string.setup_signed_in, name)
            }
        } ?: stringResource(R.string.setup_sign_in),
        showDivider = showDivider,
    )
}

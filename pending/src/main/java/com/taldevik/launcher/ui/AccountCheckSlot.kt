/*
 * Draws the account line of a setup checklist. Its OK or WARN state comes from signedIn alone, and
 * its detail text comes from the offline account name and the offline flag.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R

internal class AccountCheckSlot(
    private val signedIn: Boolean,
    private val frontEndState: FrontEndState,
) {
    @Composable
    operator fun invoke(allDone: Boolean) {
        CheckRow(
            state = if (signedIn) CheckState.OK else CheckState.WARN,
            title = stringResource(R.string.setup_account),
            detail = frontEndState.offlineAccount?.let {
                // A null name shows the sign-in prompt. An empty name picks an unnamed text, and
                // any other name is placed into the offline or online string.
                when {
                    it.isEmpty() -> stringResource(if (frontEndState.offline) R.string.setup_signed_in_offline_unnamed else R.string.setup_signed_in_unnamed)
                    frontEndState.offline -> stringResource(R.string.setup_signed_in_offline, it)
                    else -> stringResource(R.string.setup_signed_in, it)
                }
            } ?: stringResource(R.string.setup_sign_in),
            allDone = allDone,
        )
    }
}

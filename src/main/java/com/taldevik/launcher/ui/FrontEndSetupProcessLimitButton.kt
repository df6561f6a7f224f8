/*
 * Shows a turn-on button only when the phantom-process status is DISABLED, and draws nothing
 * otherwise.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.core.PhantomProcessStatus

internal class FrontEndSetupProcessLimitButton(
    private val state: FrontEndState,
    private val setProcessLimit: (Boolean) -> Unit,
    private val processLimitBusy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        if (state.phantomProcessStatus == PhantomProcessStatus.DISABLED) {
            // The second argument is the negation of processLimitBusy, so the button follows the
            // busy flag. A click always calls setProcessLimit with true.
            SecondaryButton(
                stringResource(R.string.setup_limit_turn_on),
                !processLimitBusy.value,
                true,
                onClick = { setProcessLimit(true) }
            )
        }
    }
}

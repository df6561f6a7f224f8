/*
 * Renders a small turn-on button for the phantom-process limit, shown only when the status is
 * DISABLED and disabled while processLimitBusy is true; clicking calls setProcessLimit(true).
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.core.PhantomProcessStatus

internal class ProcessLimitLambda(
    private val frontEnd: FrontEndState,
    private val setProcessLimit: (Boolean) -> Unit,
    private val processLimitBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Only the DISABLED state offers an action here.
        if (frontEnd.phantomProcessStatus == PhantomProcessStatus.DISABLED) {
            // processLimitBusy is only read here, never written; the remembered lambda is rebuilt
            // only when a different setProcessLimit function arrives.
            SecondaryButton(
                label = stringResource(R.string.setup_limit_turn_on),
                enabled = !processLimitBusy.value,
                small = true,
                onClick = remember(setProcessLimit) { { setProcessLimit(true) } },
            )
        }
    }
}

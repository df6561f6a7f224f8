/*
 * Chooses the action for the process-limit checklist row: a Fix it button that calls
 * actions.onShowPhantomGate when limitBlocks is true, otherwise a small details toggle whenever
 * the phantom-process status is applicable, and nothing when it is not.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.core.PhantomProcessStatus

internal class LimitCheckLambda(
    private val limitBlocks: Boolean,
    private val actions: FrontEndActions,
    private val frontEnd: FrontEndState,
    private val showLimitDetails: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        if (limitBlocks) {
            PrimaryButton(
                text = stringResource(R.string.setup_fix_it),
                enabled = true,
                onClick = actions.onShowPhantomGate,
            )
        } else if (frontEnd.phantomProcessStatus != PhantomProcessStatus.NOT_APPLICABLE) {
            // showLimitDetails belongs to the caller; this toggle writes it directly, and the
            // remember key keeps one lambda for as long as the same state object is passed in.
            SecondaryButton(
                label = stringResource(if (showLimitDetails.value) R.string.common_hide else R.string.setup_details),
                small = true,
                onClick = remember(showLimitDetails) {
                    { showLimitDetails.value = !showLimitDetails.value }
                },
            )
        }
    }
}

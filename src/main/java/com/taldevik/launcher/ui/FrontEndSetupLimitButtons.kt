/*
 * Draws at most one compact button for the phantom-process limit row. When limitBlocks is true it
 * shows a primary fix button. Otherwise it shows a details toggle, unless the status is
 * NOT_APPLICABLE, in which case nothing is drawn.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.core.PhantomProcessStatus

internal class FrontEndSetupLimitButtons(
    private val limitBlocks: Boolean,
    private val actions: FrontEndActions,
    private val state: FrontEndState,
    private val showLimitDetails: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        if (limitBlocks) {
            PrimaryButton(
                stringResource(R.string.setup_fix_it),
                compact = true,
                onClick = actions.onShowPhantomGate
            )
        } else if (state.phantomProcessStatus != PhantomProcessStatus.NOT_APPLICABLE) {
            // The click flips the passed-in showLimitDetails state, so the owner sees the change.
            // On recomposition the label swaps between the hide and details strings.
            SecondaryButton(
                stringResource(
                    if (showLimitDetails.value) {
                        R.string.common_hide
                    } else {
                        R.string.setup_details
                    }
                ),
                compact = true,
                onClick = { showLimitDetails.value = !showLimitDetails.value }
            )
        }
    }
}

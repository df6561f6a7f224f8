/*
 * Renders the small DXVK choice button, labelled Proton or auto from frontEnd.bridgeProtonDxvk and
 * disabled while a session is running; a click passes the negated flag to
 * actions.onBridgeProtonDxvk.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R

internal class GpuCheckDxvkLambda(
    private val frontEnd: FrontEndState,
    private val actions: FrontEndActions,
) {
    @Composable
    operator fun invoke() {
        // Keyed on actions and frontEnd, so the remembered lambda always flips the flag of the
        // state it was built from, e.g. false becomes a call with true.
        SecondaryButton(
            label = stringResource(
                if (frontEnd.bridgeProtonDxvk) R.string.setup_bridge_dxvk_proton
                else R.string.setup_bridge_dxvk_auto
            ),
            enabled = !frontEnd.sessionRunning, small = true,
            onClick = remember(actions, frontEnd) {
                { actions.onBridgeProtonDxvk(!frontEnd.bridgeProtonDxvk) }
            },
        )
    }
}

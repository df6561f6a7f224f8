/*
 * Renders the small bridge-safe toggle button, labelled on or off from frontEnd.vkBridgeSafe and
 * disabled while a session is running; a click passes the negated flag to actions.onVkBridgeSafe.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R

internal class GpuCheckBridgeSafeLambda(
    private val frontEnd: FrontEndState,
    private val actions: FrontEndActions,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered per actions/frontEnd pair, so a new frontEnd yields a
        // fresh lambda that negates its current flag rather than a stale one.
        SecondaryButton(
            label = stringResource(
                if (frontEnd.vkBridgeSafe) R.string.setup_bridge_safe_on
                else R.string.setup_bridge_safe_off
            ),
            enabled = !frontEnd.sessionRunning, small = true,
            onClick = remember(actions, frontEnd) {
                { actions.onVkBridgeSafe(!frontEnd.vkBridgeSafe) }
            },
        )
    }
}

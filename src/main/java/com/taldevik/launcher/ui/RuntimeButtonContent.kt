package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/** Runtime action button, disabled while busy, blocked or during a running session. */
internal class RuntimeButtonContent(
    private val runtime: String,
    private val state: FrontEndState,
    private val actions: FrontEndActions,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The button is disabled if any of busy, runtime actions blocked or a running session
        // holds.
        SecondaryButton(
            label = runtime,
            enabled = !state.busy && !state.runtimeActionsBlocked && !state.sessionRunning,
            true,
            onClick = actions.onRuntime,
        )
    }
}

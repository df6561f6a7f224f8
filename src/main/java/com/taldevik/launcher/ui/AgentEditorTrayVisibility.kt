package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.animation.AnimatedVisibilityScope

private class AgentEditorTrayVisibility(
    private val composerState: ComposerState,
    private val toggleTray: () -> Unit
)
{
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope)
    {
        // Shows the attach button for the current tray state; the scope goes unused.
        AttachButton(composerState.tray, toggleTray)
    }
}

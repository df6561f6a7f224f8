package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.animation.AnimatedVisibilityScope

private class AgentEditorTrayVisibilityAlt(
    private val composerState: ComposerState,
    private val toggleTray: () -> Unit
)
{
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope)
    {
        // Same attach button as the other tray variant; the scope goes unused.
        AttachButton(composerState.tray, toggleTray)
    }
}

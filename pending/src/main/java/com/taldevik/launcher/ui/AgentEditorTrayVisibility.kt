package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer

private class AgentEditorTrayVisibility(
    private val composerState: ComposerState,
    private val toggleTray: () -> Unit
) : (AnimatedVisibilityScope, Composer, Int) -> Unit
{
    override fun invoke(
        scope: AnimatedVisibilityScope,
        composer: Composer,
        changed: Int
    )
    {
        // Shows the attach button for the current tray state; the scope and changed flags go
        // unused.
        AttachButton(composerState.tray, toggleTray, composer)
    }
}

package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer

private class AgentEditorTrayVisibilityAlt(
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
        // Same attach button as the other tray variant; the scope and changed flags go unused.
        AttachButton(composerState.tray, toggleTray, composer)
    }
}

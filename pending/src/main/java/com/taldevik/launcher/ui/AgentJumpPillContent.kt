package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

/**
 * Content of the animated "jump to latest" pill.
 */
internal class AgentJumpPillContent(private val toLatest: () -> Unit) {
    /**
     * Takes the AnimatedVisibilityScope so it can act as AnimatedVisibility content.
     */
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        AgentJumpPill(toLatest)
    }
}

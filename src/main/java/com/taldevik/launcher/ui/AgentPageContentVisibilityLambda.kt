/*
 * Bundles composer state and callbacks so AgentComposer renders inside an animated-visibility
 * scope, sharing draft, panel and menu state.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AgentPageContentVisibilityLambda(
    private val composerState: ComposerState,
    private val draft: MutableState<String>,
    private val visible: Boolean,
    private val inlineControls: @Composable () -> Unit,
    private val panel: MutableState<AgentPanel>,
    private val toLatest: () -> Unit,
    private val inline: Boolean,
    private val started: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
) {

    @Composable
    fun AnimatedVisibilityScope.Content() {
    // Typing is allowed only when the page is visible and has started; if either is false, the
    // composer is disabled.
    val inputAllowed = visible && started.value
    // Stable per panel state; it overwrites the current panel.
    val onPanel: (AgentPanel) -> Unit = remember(panel) {
        { next: AgentPanel -> panel.value = next }
    }
    // menuOpen reaches the composer only in inline mode.
    AgentComposer(
        state = composerState,
        input = draft,
        enabled = inputAllowed,
        inlineControls = inlineControls,
        onPanel = onPanel,
        toLatest = toLatest,
        menuOpen = inline && menuOpen.value,
    )
    }
}

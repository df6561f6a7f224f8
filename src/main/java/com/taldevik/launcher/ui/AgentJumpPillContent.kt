package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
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

/** The round "jump to latest" button over the transcript. */
@Composable
fun AgentJumpPill(toLatest: () -> Unit) {
    SmallFloatingActionButton(onClick = toLatest) {
        Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
    }
}

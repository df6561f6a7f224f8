/*
 * Lays out a model chip and a usage ring in a vertically centered row, and both send panel toggles
 * through togglePanel.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
internal fun AnimatedVisibilityScope.AgentPageContentInlineControls(
    panel: MutableState<AgentPanel>,
    inputModifier: Modifier,
    togglePanel: (AgentPanel) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        ModelChip(
            panel = panel.value,
            onToggle = togglePanel,
            modifier = inputModifier,
            inline = true,
        )
        // Remembered per togglePanel, so the ring gets the same lambda across recompositions until
        // the callback changes.
        val onUsage: () -> Unit = remember(togglePanel) {
            { togglePanel(AgentPanel.USAGE) }
        }
        // onUsage toggles the USAGE panel.
        ContextRing("agent-usage", onUsage)
    }
}

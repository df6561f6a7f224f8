package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Publishes the front end's rail to the panel screen while this is composed: the rail's entries,
 * the [railSelection], and [onSelect] to pick one on the main screen. Leaving the composition
 * takes the model down again.
 */
@Composable
fun DualPanelPublisher(
    s: FrontEndState,
    railSelection: String,
    onSelect: (String) -> Unit,
    a: FrontEndActions,
) {
    val select by rememberUpdatedState(onSelect)
    val keys = NavTabs.listed(s)
    DisposableEffect(keys, railSelection) {
        val entries = keys.map { key ->
            val (label, icon) = railLabelIcon(key)
            DualPanelEntry(key, label, icon)
        }
        val model = DualPanelModel(entries, railSelection) { select(it) }
        DualScreenPanel.model = model
        onDispose {
            // Only this publisher's model is taken down; a newer one stays.
            if (DualScreenPanel.model === model) DualScreenPanel.model = null
        }
    }
}

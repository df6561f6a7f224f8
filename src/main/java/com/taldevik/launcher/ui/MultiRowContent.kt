/*
 * Renders a checklist of menu items from id/label pairs, marking each item whose id is in the
 * selected set.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

internal class MultiRowContent(
    private val items: List<Pair<Int, String>>,
    private val selected: Set<Int>,
    private val onToggle: (Int, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope, requester: FocusRequester) {
        // Only the first item gets the requester, so focusing it lands on the top row. A click
        // reports the id and the opposite of its current state.
        items.forEachIndexed { i, (id, label) ->
            val on = id in selected
            MenuItem(
                label = label,
                selected = on,
                focusRequester = if (i == 0) requester else null,
                onClick = { onToggle(id, !on) },
            )
        }
    }
}

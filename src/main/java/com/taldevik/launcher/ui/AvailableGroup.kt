/*
 * Renders a RowGroup for key k, taking its title from availableTitle and filling the group's
 * column through availableRows.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class AvailableGroup(
    private val availableTitle: @Composable (String) -> String,
    private val availableRows: @Composable (ColumnScope, String) -> Unit,
) {
    @Composable
    operator fun invoke(k: String) {
        RowGroup(availableTitle(k)) { availableRows(this, k) }
    }
}

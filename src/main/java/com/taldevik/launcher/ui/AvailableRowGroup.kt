package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Row group for one key of available components: its title and its rows. */
@Composable
private fun AvailableRowGroup(
    k: String,
    availableTitle: @Composable (String) -> String,
    availableRows: @Composable ColumnScope.(String) -> Unit,
) {
    // Title and rows get the same key, so they always describe one group.
    RowGroup(availableTitle(k)) { availableRows(k) }
}

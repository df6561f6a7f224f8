/*
 * Builds one RowGroup titled availableTitle(k), whose column content is availableRows invoked with
 * the same key k.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
private fun AvailableGroup(
    k: String,
    availableTitle: @Composable (String) -> String,
    availableRows: @Composable ColumnScope.(String) -> Unit,
) {
    RowGroup(availableTitle(k)) {
        availableRows(k)
    }
}

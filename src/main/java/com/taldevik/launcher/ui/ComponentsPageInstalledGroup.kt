/*
 * Builds one RowGroup titled installedTitle(k), filling its column with installedRows(k, false);
 * the Boolean argument is fixed at false.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
private fun InstalledGroup(
    k: String,
    installedTitle: @Composable (String) -> String,
    installedRows: @Composable ColumnScope.(String, Boolean) -> Unit,
) {
    RowGroup(installedTitle(k)) {
        installedRows(k, false)
    }
}

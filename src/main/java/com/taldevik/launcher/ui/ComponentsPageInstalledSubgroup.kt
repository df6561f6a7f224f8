/*
 * Wraps installedRows(k, false) in a RowGroup titled installedTitle(k); both lambdas receive the
 * same k, and the flag is always false.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
private fun InstalledSubgroup(
    k: String,
    installedTitle: @Composable (String) -> String,
    installedRows: @Composable ColumnScope.(String, Boolean) -> Unit,
) {
    RowGroup(installedTitle(k)) {
        installedRows(k, false)
    }
}

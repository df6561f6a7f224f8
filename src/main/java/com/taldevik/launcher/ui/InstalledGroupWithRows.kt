/*
 * Builds a RowGroup titled installedTitle(k), then fills it by calling installedRows with the
 * group's ColumnScope, key k and false.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class InstalledGroupWithRows(
    private val installedTitle: @Composable (String) -> String,
    private val installedRows: @Composable (ColumnScope, String, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(k: String) {
        RowGroup(installedTitle(k)) {
            installedRows(this, k, false)
        }
    }
}

/*
 * Renders a RowGroup titled by installedTitle for key k, filling its column through installedRows
 * with the boolean argument fixed at false.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class InstalledGroup(
    private val installedTitle: @Composable (String) -> String,
    private val installedRows: @Composable (ColumnScope, String, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(k: String) {
        RowGroup(installedTitle(k)) { installedRows(this, k, false) }
    }
}

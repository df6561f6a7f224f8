package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Column-scoped group body that renders the available rows for [k].
 */
internal class DetailRowsGroupContent(
    private val availableRows: @Composable ColumnScope.(String) -> Unit,
    private val k: String
) {
    @Composable
    operator fun invoke(rowGroup: ColumnScope) {
        rowGroup.availableRows(k)
    }
}

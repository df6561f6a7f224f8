package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Row group for key `k`: the title comes from [availableTitle], the body
 * from [availableRows].
 */
internal class DetailRowsSection(
    private val availableTitle: @Composable (String) -> String,
    private val availableRows: @Composable ColumnScope.(String) -> Unit
) {
    @Composable
    operator fun invoke(k: String) {
        // The title is computed before RowGroup runs; the body is DetailRowsGroupContent.
        RowGroup(availableTitle(k)) {
            DetailRowsGroupContent(availableRows, k)(this)
        }
    }
}

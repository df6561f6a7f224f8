/*
 * Draws a delete action in the theme's error color; a click clears the shared confirmation state,
 * then passes this row's id to the delete callback.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/**
 * The confirmation state is shared with its owner, so setting it to null here is visible to every
 * reader of that state.
 */
internal class DeleteButtonContent(
    private val colors: ColorScheme,
    private val onDelete: (String) -> Unit,
    private val row: DriverRow,
    private val confirm: MutableState<DriverRow?>,
) {
    /**
     * The invoke operator lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        // Clears the row awaiting confirmation before deleting this row by id.
        FocusText(
            stringResource(R.string.common_delete),
            colors.error,
            onClick = {
                confirm.value = null
                onDelete(row.id)
            },
        )
    }
}

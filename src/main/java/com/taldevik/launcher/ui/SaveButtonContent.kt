/*
 * Shows the text of R.string.input_display_unavailable followed by a done button that saves the
 * draft through saveSurface with the captured context, bindings, layout and callbacks.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.SavedInputBindings
import com.taldevik.launcher.input.SavedInputLayout

private class SaveButtonContent(
    private val context: Context,
    private val layout: SavedInputLayout,
    private val bindings: SavedInputBindings,
    private val draft: SurfaceDraft,
    private val onChanged: () -> Unit,
    private val onDismiss: () -> Unit,
    private val failure: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(stringResource(R.string.input_display_unavailable))
        // Unlike SaveAction, this call passes its arguments by position, so their order must match
        // saveSurface's parameters: bindings before draft, layout after it.
        PrimaryButton(
            text = stringResource(R.string.input_editor_done),
        ) { saveSurface(context, bindings, draft, layout, onChanged, onDismiss, failure) }
    }
}

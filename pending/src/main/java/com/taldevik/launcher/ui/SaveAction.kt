package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.input.SavedInputBindings
import com.taldevik.launcher.input.SavedInputLayout

/**
 * Wraps saveSurface as a () -> Unit. Its arguments go in a different order from this
 * constructor's, so keep them matched when editing.
 */
private class SaveAction(
    private val context: Context,
    private val bindings: SavedInputBindings,
    private val draft: SurfaceDraft,
    private val layout: SavedInputLayout,
    private val onChanged: () -> Unit,
    private val onDismiss: () -> Unit,
    private val failure: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        saveSurface(context, bindings, draft, layout, onChanged, onDismiss, failure)
    }
}

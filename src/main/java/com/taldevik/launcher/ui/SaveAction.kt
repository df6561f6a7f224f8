/*
 * Wraps everything saveSurface needs in a no-argument function, so a save can be handed around as
 * a plain callback.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.input.SavedInputBindings
import com.taldevik.launcher.input.SavedInputLayout


internal class SaveAction(
    private val context: Context,
    private val savedBindings: SavedInputBindings,
    private val draft: SurfaceDraft,
    private val savedLayout: SavedInputLayout,
    private val onChanged: () -> Unit,
    private val onDismiss: () -> Unit,
    private val failure: MutableState<String?>,
) : () -> Unit {
    /**
     * Arguments go by name, so the constructor's own field order (savedBindings before draft,
     * savedLayout after it) cannot swap them; the failure state is passed through as is.
     */
    override fun invoke() {
        saveSurface(
                context = context,
                bindings = savedBindings,
                draft = draft,
                layout = savedLayout,
                onChanged = onChanged,
                onDismiss = onDismiss,
                failure = failure,
        )
    }
}

package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.taldevik.launcher.input.SavedInputBindings
import com.taldevik.launcher.input.SavedInputLayout

@Composable
internal fun ColumnScope.InputSurfaceDialogContent(
    draft: SurfaceDraft,
    context: Context,
    savedLayout: SavedInputLayout,
    savedBindings: SavedInputBindings,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    failure: MutableState<String?>,
    discard: MutableState<Boolean>,
) {
    // Reuse the same action instances while their inputs stay unchanged.
    val save = remember(context, savedLayout, savedBindings, draft, onChanged, onDismiss) {
        SaveAction(
                context = context,
                savedBindings = savedBindings,
                draft = draft,
                savedLayout = savedLayout,
                onChanged = onChanged,
                onDismiss = onDismiss,
                failure = failure,
        )
    }
    // Only draft and onDismiss are keys here, since leaving uses no context or saved data.
    val leave = remember(draft, onDismiss) {
        LeaveAction(
                draft = draft,
                onDismiss = onDismiss,
                discard = discard,
        )
    }
    // Both toolbar callbacks are the remembered actions, so recompositions hand the toolbar the
    // same objects unless a key changes.
    SurfaceToolbar(draft = draft, onDone = save, onCancel = leave,)

    SurfaceSelection(draft = draft,)
}

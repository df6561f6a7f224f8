package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.BootMovieLibrary
import kotlinx.coroutines.launch

internal fun readIntState(state: MutableIntState): Int = state.intValue

private fun readStringState(state: MutableState<String>): String = state.value

private fun readEntryState(state: MutableState<BootMovieLibrary.Entry?>): BootMovieLibrary.Entry? = state.value

internal fun readSelectedString(state: MutableState<String>): String = state.value

/** Clears the selected entry, then installs [entry] in the background. */
private fun clearSelectionAndImport(
    scope: kotlinx.coroutines.CoroutineScope,
    state: MutableState<BootMovieLibrary.Entry?>,
    actions: ModeSettingsActions,
    context: Context,
    entry: BootMovieLibrary.Entry,
    progress: MutableIntState,
) {
    // The selection is cleared at once, before the launched install runs, so it is already empty
    // while installation proceeds.
    setSelectedEntry(state, null)
    scope.launch { installBootMovie(actions, context, entry, progress) }
}

@Composable
private fun RemoveMovieDialog(
    entry: BootMovieLibrary.Entry,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.focusGlide(CircleShape)) { confirmButtonLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape)) { dismissButtonLabel() }
        },
        title = {
            Text(stringResource(R.string.boot_movie_remove_confirm, entry.title))
        },
        text = { removeMovieDialogBody() },
    )
}

@Composable
private fun ImportTab(settings: ModeSettings, actions: ModeSettingsActions) {
    SettingsRow(
        title = stringResource(R.string.boot_movie_custom),
        subtitle = stringResource(R.string.boot_movie_custom_hint, 50, 60),
    ) {
        // The label shows conversion progress first, then the generic working state.
        val progress = settings.bootMovieProgress
        // Order matters: a non-negative progress wins over the importing flag, so a conversion
        // shows its percentage; a negative value means no conversion is in progress.
        val label = when {
            progress >= 0 -> stringResource(R.string.boot_movie_converting, settings.bootMovieProgress)
            settings.bootMovieImporting -> stringResource(R.string.common_working)
            else -> stringResource(R.string.boot_movie_import)
        }
        // Progress runs 0 to 100 and is scaled to a fraction, e.g. 45 becomes 0.45f; negative
        // values give null. The button stays disabled while importing, so a second import cannot
        // start.
        SecondaryButton(
            label = label,
            enabled = !settings.bootMovieImporting,
            progress = progress.takeIf { it >= 0 }?.div(100f),
            onClick = actions.onImportBootMovie,
        )
    }
}

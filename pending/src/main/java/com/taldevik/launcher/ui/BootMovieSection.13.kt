package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/**
 * Dialog with a single text field (numeric keyboard when [number] is set). Cancel closes it;
 * the confirm button or the IME "done" action hands the trimmed text to [onSubmit] and closes it.
 */
@Composable
fun TextEntryDialog(title: String, initial: String, number: Boolean, confirm: String, onSubmit: (String) -> Unit, onDismiss: () -> Unit, tag: String = "boot-movie-entry") {
    val state = rememberShown(onDismiss)
    // Closing only flips the target state and never calls onDismiss directly.
    val close = remember(state) { { state.targetState = false } }
    // Not keyed on initial, so later changes to initial do not reset what the user has typed while
    // the dialog is open.
    val field = remember { mutableStateOf(initial) }
    // Keyed on onSubmit so a newer callback from the caller is picked up.
    val submit = remember(onSubmit, close) { { submitEntry(onSubmit, close, field) } }
    AppDialog(state, close, tag = tag, widthWidth = 460.dp) {
        DialogTitleRow(title, close)
        AdbTextField(
            entryText(field), { setEntryText(field, it) }, "",
            keyboardType = if (number) KeyboardType.Number else KeyboardType.Text,
            imeAction = ImeAction.Done, label = title, onImeAction = { submit() },
            textSelected = true,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryButton(stringResource(R.string.common_cancel), onClick = close, modifier = Modifier.weight(1f))
            SecondaryButton(confirm, onClick = { submit() }, modifier = Modifier.weight(1f))
        }
    }
}

private fun entryText(field: MutableState<String>): String {
    return field.value
}

/**
 * Runs onSubmit before closing. The text is trimmed but not checked, so blank input reaches
 * onSubmit as an empty string.
 */
private fun submitEntry(onSubmit: (String) -> Unit, onDismiss: () -> Unit, field: MutableState<String>) {
    onSubmit(field.value.trim())
    onDismiss()
}

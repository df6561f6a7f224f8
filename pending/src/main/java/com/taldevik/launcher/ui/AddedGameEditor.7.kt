package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/**
 * Single-line text editor dialog; the keyboard Done action and the OK button both save the trimmed
 * text and then close.
 */
@Composable
internal fun TextEntryDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    val shown = rememberShown(onDismiss)
    // Closing only flips the shown state to false; onDismiss is handed to rememberShown and is not
    // called directly here.
    val dismiss = remember(shown) { { shown.targetState = false; Unit } }
    // Not keyed on initial, so a later change to initial does not reset text the user is editing.
    var text by remember { mutableStateOf(initial) }
    val fieldFocus = remember { FocusRequester() }
    // Move focus into the text field once the dialog is up.
    LaunchedEffect(Unit) {
        focusWithinFrames({ false }) { fieldFocus }
    }
    AppDialog(
        shown,
        dismiss,
        "textEntry",
        false,
        minContentWidth = 460.dp,
    ) {
        DialogTitleRow(
            title = title,
            onClose = dismiss,
        )
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(fieldFocus)
                .focusGlide(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                onSave(text.trim())
                dismiss()
            }),
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // "  Foo " is saved as "Foo"; blank input is saved as "".
            SecondaryButton(stringResource(R.string.common_ok), compact = true, onClick = {
                onSave(text.trim())
                dismiss()
            })
        }
    }
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.CommitTextCommand
import androidx.compose.ui.text.input.DeleteAllCommand
import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.SetSelectionCommand
import androidx.compose.ui.text.input.TextFieldValue

/**
 * A text field's keyboard request, handed to a keyboard shown elsewhere (the second screen's
 * panel, the XR keyboard). [value] is the field's text as both sides last saw it; the keyboard
 * sends new values and actions back through it.
 */
class TypingRequest(
    initial: TextFieldValue,
    val imeOptions: ImeOptions,
    private val onTextChanged: (TextFieldValue) -> Unit,
    private val onAction: (ImeAction) -> Unit,
    private val onDone: (() -> Unit)? = null,
) {
    /** The field's current value; Compose state, so keyboards showing it follow edits. */
    var value by mutableStateOf(initial)

    /** The keyboard typed: keep [next] and pass it to the field. */
    fun send(next: TextFieldValue) {
        value = next
        onTextChanged(next)
    }

    /** The keyboard's action key: runs the field's IME action. */
    fun action() = onAction(imeOptions.imeAction)

    /** The keyboard was finished with: tells the field, when it asked to know. */
    fun close() {
        onDone?.invoke()
    }

    companion object {
        /** The edit commands that turn a field's text into [value]: all replaced, selection set. */
        fun editsFor(value: TextFieldValue): List<EditCommand> = listOf(
            DeleteAllCommand(),
            CommitTextCommand(value.text, 1),
            SetSelectionCommand(value.selection.start, value.selection.end),
        )
    }
}

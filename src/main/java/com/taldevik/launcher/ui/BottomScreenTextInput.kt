/*
 * Sends Compose text input to the dual-screen panel when it is attached at startInput time, and to
 * the fallback service otherwise. Only the fallback path keeps a session, and the keyboard and
 * state calls try that session first, then the panel.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.PlatformTextInputService
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.TextInputService
import androidx.compose.ui.text.input.TextInputSession

/**
 * The panel's [PlatformTextInputService]: when the bottom screen is attached,
 * text input is routed through [DualScreenPanel]; otherwise the [fallback]
 * service handles input as usual.
 */
class BottomScreenTextInput(private val fallback: TextInputService) :
    PlatformTextInputService {

    /**
     * Set only while the fallback owns input; null means the panel path is in use or no input is
     * active.
     */
    private var session: TextInputSession? = null

    override fun startInput(
        value: TextFieldValue,
        imeOptions: ImeOptions,
        onEditCommand: (List<EditCommand>) -> Unit,
        onImeActionPerformed: (ImeAction) -> Unit
    ) {
        // Stop any previous fallback session before starting a new one.
        session?.let(fallback::stopInput)
        session = null
        if (DualScreenPanel.attached) {
            // Each panel callback value goes through TypingRequest.editsFor to become edit
            // commands before it reaches the caller's onEditCommand.
            DualScreenPanel.startTyping(
                TypingRequest(
                    value,
                    imeOptions,
                    { onEditCommand(TypingRequest.editsFor(it)) },
                    onImeActionPerformed
                )
            )
        } else {
            session = fallback.startInput(value, imeOptions, onEditCommand, onImeActionPerformed)
        }
    }

    /**
     * Stops the fallback session if there is one, then always tells the panel to stop typing,
     * whichever path started input.
     */
    override fun stopInput() {
        session?.let(fallback::stopInput)
        session = null
        DualScreenPanel.stopTyping()
    }

    override fun showSoftwareKeyboard() {
        session?.showSoftwareKeyboard() ?: DualScreenPanel.showTyping()
    }

    override fun hideSoftwareKeyboard() {
        session?.hideSoftwareKeyboard() ?: DualScreenPanel.hideTyping()
    }

    override fun updateState(oldValue: TextFieldValue?, newValue: TextFieldValue) {
        session?.updateState(oldValue, newValue) ?: DualScreenPanel.updateTyping(newValue)
    }
}

package com.taldevik.launcher.session.xr

import androidx.compose.ui.text.input.EditCommand
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.PlatformTextInputService
import androidx.compose.ui.text.input.TextFieldValue
import com.taldevik.launcher.ui.TypingRequest

/** The XR [PlatformTextInputService]: Compose calls it whenever a text field takes focus, and it
 * raises the in-scene keyboard ([XrPanels.startTyping], handing over the field + its action)
 * and tears it down ([XrPanels.stopTyping]). Keeps the live [TypingRequest] in [request] so the
 * keyboard can be shown again for the same field ([showSoftwareKeyboard]). */
class XrTextInput : PlatformTextInputService {
    private var request: TypingRequest? = null

    override fun startInput(value: TextFieldValue, imeOptions: ImeOptions,
                            onEditCommand: (List<EditCommand>) -> Unit,
                            onImeActionPerformed: (ImeAction) -> Unit) {
        // The keyboard reports a whole new value, and editsFor turns it into the edit commands
        // Compose expects.
        val r = TypingRequest(value, imeOptions, { v -> onEditCommand(TypingRequest.editsFor(v)) },
            onImeActionPerformed)
        request = r
        XrPanels.startTyping(r)
    }
    /**
     * Only stopInput forgets the request. hideSoftwareKeyboard keeps it, so showSoftwareKeyboard
     * can raise the keyboard again for the same field.
     */
    override fun stopInput() { request?.let { XrPanels.stopTyping(it) }; request = null }
    override fun showSoftwareKeyboard() { request?.let { XrPanels.startTyping(it) } }
    override fun hideSoftwareKeyboard() { request?.let { XrPanels.stopTyping(it) } }
    /**
     * Keeps request.value in step with edits Compose makes itself. It does nothing when no input
     * is active.
     */
    override fun updateState(oldValue: TextFieldValue?, newValue: TextFieldValue) { request?.value = newValue }
}

/*
 * Renders the agent composer's input area: a one-line hint drawn under the text field while the
 * draft is empty, and a multi-line field that writes edits into the shared draft state. The hint
 * is picked from the voice state and the working flag. Any edit stops active voice listening, and
 * the keyboard's Send action calls sendNow. Focus changes are copied into both the local focused
 * state and the ComposerState, which also hides the tray and clears a pending focus request once
 * focus arrives.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

/**
 * The draft text field or its idle/listening hint.
 */
internal class AgentEditorTextContent(
    private val voice: AgentVoice,
    private val working: Boolean,
    private val palette: Palette,
    private val field: FocusRequester,
    private val composer: ComposerState,
    private val colors: ColorScheme,
    private val sendNow: () -> Unit,
    private val draft: MutableState<String>,
    private val focused: MutableState<Boolean>,
) {
    /**
     * Reads draft.value, so it recomposes whenever the draft changes; the caller's modifier gets
     * this padding added on top.
     */
    @Composable
    operator fun invoke(modifier: Modifier) {
        // The hint is emitted before the field in the same Box, so both start at the same top-left
        // corner and the empty field's cursor sits over the hint text.
        Box(modifier.padding(start = 8.dp, top = 10.dp, bottom = 10.dp)) {
            if (draft.value.isEmpty()) {
                Text(
                    when {
                        // Branch order sets priority: listening but not locked shows the hold
                        // hint, listening and locked shows the listening hint, then working, then
                        // the default. Example: listening=true, locked=true, working=true gives
                        // agent_voice_listening.
                        voice.listening && !voice.locked -> stringResource(R.string.agent_voice_hold)
                        voice.listening -> stringResource(R.string.agent_voice_listening)
                        working -> stringResource(R.string.agent_hint_working)
                        else -> stringResource(R.string.agent_hint)
                    },
                    color = palette.onSurfaceVariant,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The change, send and focus callbacks are remembered per their keys, so recomposition
            // reuses the same lambda instances unless those keys change.
            BasicTextField(
                value = draft.value,
                onValueChange = remember(draft, voice) {
                    { value: String ->
                        draft.value = value
                        // Stopping runs only while listening, so ordinary typing with voice idle
                        // never calls stop.
                        if (voice.listening) voice.stop()
                    }
                },
                enabled = true,
                readOnly = false,
                textStyle = TextStyle(color = colors.onSurface, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(
                    onSend = remember<KeyboardActionScope.() -> Unit>(sendNow) { { sendNow() } },
                ),
                singleLine = false,
                maxLines = 8,
                minLines = 1,
                cursorBrush = SolidColor(palette.primary),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(field)
                    .onFocusChanged(
                        remember(composer) {
                            { state: FocusState ->
                                focused.value = state.isFocused
                                // Shared with the Y-button handler, which ignores the key while the field is focused.
                                composer.focused = state.isFocused
                                // Only gaining focus hides the tray; losing focus leaves the tray
                                // as it is.
                                if (state.isFocused) composer.tray = false
                                // Clear the request once the field has actually taken focus,
                                // not before: this block also runs when focus leaves.
                                if (state.isFocused) composer.consumeFocusRequest()
                            }
                        },
                    )
                    .testTag("agent-input"),
            )
        }
    }
}

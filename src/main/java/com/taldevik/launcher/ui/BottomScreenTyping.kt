/*
 * Edits the text of a TypingRequest in a full-width panel: it keeps a local copy of the request's
 * value, shows it in an outlined text field and pushes every edit back through request.send. A
 * header row holds an optional leading slot, the title, an optional cancel button and a done
 * button. On each new request it waits briefly, then focuses the field and raises the software
 * keyboard. The request's imeOptions set the keyboard type, capitalization, autocorrect, IME
 * action, line mode and password masking, and any IME action runs request.action and then onDone.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import kotlinx.coroutines.delay

/**
 * Static composition local that reads false wherever no provider sets it; being static, a change
 * in the provided value recomposes the whole subtree under the provider.
 */
val LocalBottomTyping = staticCompositionLocalOf { false }

@Composable
fun TypingPanel(
    request: TypingRequest,
    modifier: Modifier = Modifier.fillMaxSize(),
    // Defaults resolve from the showing device's resources.
    title: String = stringResource(R.string.dual_typing_title),
    doneLabel: String = stringResource(R.string.dual_typing_done),
    // a cancel button is shown only when this is non-null
    onCancel: (() -> Unit)? = null,
    // fills the title row's leading slot
    headerStart: (@Composable () -> Unit)? = null,
    // when false, the panel neither requests focus nor shows the keyboard
    autoShowKeyboard: Boolean = true,
    onDone: () -> Unit
) {
    // Keyed on request, so a new request object resets the copy to its value, while typing within
    // one request keeps the field's own cursor and selection.
    var mirror by remember(request) { mutableStateOf(request.value) }
    LaunchedEffect(request.value) {
        // Only the text is compared, so an incoming value that differs just in selection or
        // composition is ignored and the caret the user placed stays put.
        if (request.value.text != mirror.text)
            mirror = request.value
    }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Reruns once per request object, and the 120 ms delay lets the field enter composition before
    // focus is requested.
    LaunchedEffect(request) {
        delay(120)
        if (autoShowKeyboard) {
            // runCatching swallows the exception requestFocus throws if the requester is not yet
            // attached, and the keyboard is still asked to show.
            runCatching { focus.requestFocus() }
            keyboard?.show()
        }
    }
    // Both Password and NumberPassword mask the field with PasswordVisualTransformation; every
    // other type shows plain text.
    val public = request.imeOptions
    val isPass = public.keyboardType == KeyboardType.Password ||
        public.keyboardType == KeyboardType.NumberPassword
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            headerStart?.invoke()
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f))
            if (onCancel != null)
                OutlinedButton(onCancel, modifier = Modifier.testTag("dual-typing-cancel")) {
                    Text(stringResource(android.R.string.cancel))
                }
            // Done calls onDone directly without request.action, unlike an IME action, which runs
            // request.action first.
            Button(onDone, modifier = Modifier.testTag("dual-typing-done")) { Text(doneLabel) }
        }
        // The local copy is set before sending so the field shows the edit at once; single-line
        // requests get one line, others grow to four.
        OutlinedTextField(
            value = mirror,
            onValueChange = { typed: TextFieldValue ->
                mirror = typed
                request.send(typed)
            },
            modifier = Modifier.fillMaxWidth().focusRequester(focus)
                .testTag("dual-typing-field"),
            textStyle = MaterialTheme.typography.titleLarge,
            visualTransformation = if (isPass)
                PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                capitalization = public.capitalization,
                autoCorrect = public.autoCorrect,
                keyboardType = public.keyboardType,
                imeAction = public.imeAction
            ),
            keyboardActions = KeyboardActions(onAny = {
                request.action()
                onDone()
            }),
            singleLine = public.singleLine,
            maxLines = if (public.singleLine) 1 else 4
        )
    }
}

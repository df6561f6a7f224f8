/*
 * Turns input bindings and launcher commands into localized display labels, and provides a dialog
 * that captures one physical key from the user. actionLabel handles each InputAction variant,
 * handing commands to commandLabel and key codes to pcKeyLabel. The dialog keeps a captured key,
 * the device that sent it, and a ready flag that is set only once that same key is released on
 * that same device. Until ready is set, the OK button and back-press dismissal stay disabled;
 * retry clears the key and ready so capture starts over.
 */
package com.taldevik.launcher.ui

import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputAction
import com.taldevik.launcher.input.InputCommand
import com.taldevik.launcher.input.PhysicalInputKey
import com.taldevik.launcher.input.pcKeyLabel

@Composable
fun actionLabel(action: InputAction): String {
    // The Context is read here because pcKeyLabel runs inside joinToString lambdas, where the
    // composable stringResource cannot be called.
    val context = LocalContext.current
    return when (action) {
        // A Native action with a target shows that target's label inside the native string; with a
        // null target it falls back to the plain native label.
        InputAction.Disabled -> stringResource(R.string.input_disabled)
        is InputAction.Native -> action.target
            ?.let { stringResource(R.string.input_native_target, it.label) }
            ?: stringResource(R.string.input_native)
        is InputAction.Command -> commandLabel(action.command)
        is InputAction.Keys -> action.codes.joinToString(" + ") { pcKeyLabel(context, it) }
        // Linux input button codes: 272 = BTN_LEFT, 273 = BTN_RIGHT
        is InputAction.MouseButton -> when (action.code) {
            // Only 272 and 273 get their own labels; any other code, such as 274, is shown as the
            // middle button.
            272 -> stringResource(R.string.input_mouse_left)
            273 -> stringResource(R.string.input_mouse_right)
            else -> stringResource(R.string.input_mouse_middle)
        }
        is InputAction.Directions -> listOf(action.up, action.right, action.down, action.left)
            .joinToString(" / ") { pcKeyLabel(context, it) }
        is InputAction.Pointer -> stringResource(R.string.input_pointer)
        is InputAction.Scroll -> stringResource(
            if (action.horizontal) R.string.input_scroll_horizontal else R.string.input_scroll_vertical,
        )
    }
}

@Composable
fun commandLabel(command: InputCommand): String = stringResource(
    when (command) {
        // This when has no else branch, so a new InputCommand constant will not compile until it
        // is given a string here.
        InputCommand.MENU -> R.string.input_command_menu
        InputCommand.KEYBOARD -> R.string.input_command_keyboard
        InputCommand.STEAM -> R.string.input_command_steam
        InputCommand.QUICK_ACCESS -> R.string.input_command_qam
        InputCommand.GAME_ZOOM_IN -> R.string.input_command_zoom_in
        InputCommand.GAME_ZOOM_OUT -> R.string.input_command_zoom_out
    },
)

/**
 * Shows a dialog that records the first key pressed and passes it to onPick only after the user
 * confirms.
 */
@Composable
fun InputCaptureDialog(
    onDismiss: () -> Unit,
    onPick: (PhysicalInputKey) -> Unit,
) {
    val confirmFocus = remember { FocusRequester() }
    var captured by remember { mutableStateOf<PhysicalInputKey?>(null) }
    // The -1 stands for no device yet; it is compared only once captured is non-null.
    var capturedDevice by remember { mutableIntStateOf(-1) }
    // Decides whether key events are captured or only watched for cancel, and enables OK, retry
    // and back dismissal.
    var ready by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = ready),
        confirmButton = {
            TextButton(
                onClick = { captured?.let(onPick) },
                modifier = Modifier
                    .focusRequester(confirmFocus)
                    .controllerConfirm(enabled = ready) { captured?.let(onPick) },
                enabled = ready,
            ) { Text(stringResource(android.R.string.ok)) }
            LaunchedEffect(ready) { if (ready) confirmFocus.requestFocus() }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.controllerConfirm { onDismiss() },
            ) { Text(stringResource(android.R.string.cancel)) }
            if (ready) {
                // Retry clears captured and ready but leaves capturedDevice, which the next
                // captured press overwrites.
                TextButton(
                    onClick = { captured = null; ready = false },
                    modifier = Modifier.controllerConfirm { captured = null; ready = false },
                ) { Text(stringResource(R.string.input_capture_retry)) }
            }
        },
        title = { Text(stringResource(R.string.input_capture_title)) },
        text = {
            CaptureShortcutKeys { event ->
                if (ready) {
                    // Once a key is captured, only back or the B button are handled; they cancel.
                    if (event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_BUTTON_B) {
                        // Returning false leaves every other key unhandled by this callback.
                        return@CaptureShortcutKeys false
                    }
                    // Only the first down event dismisses, so auto-repeats and the matching
                    // release cannot call onDismiss again.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) onDismiss()
                } else {
                    // Events that PhysicalInputKey.capture cannot map return false and change no
                    // state.
                    val key = PhysicalInputKey.capture(event) ?: return@CaptureShortcutKeys false
                    // Only the first fresh press is stored; repeats and further keys pressed
                    // meanwhile are ignored.
                    if (captured == null && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        captured = key
                        capturedDevice = event.deviceId
                    } else if (captured == key && capturedDevice == event.deviceId && event.action == KeyEvent.ACTION_UP) {
                        // For example, pressing A on device 5 and releasing it on device 5 sets
                        // ready, while a release from another device keeps the dialog waiting.
                        ready = true
                    }
                }
                // Every mappable event is consumed while capturing, even one that changes no
                // state.
                true
            }
            val detected = captured
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The label appears as soon as the key goes down, before it is released.
                Text(detected?.label ?: stringResource(R.string.input_capture_hint))
                if (detected != null) {
                    Text(stringResource(R.string.input_capture_confirm))
                }
            }
        },
    )
}

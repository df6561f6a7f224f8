/*
 * Lets the user bind physical buttons to launcher actions. PhysicalShortcutRows lists every action
 * with its assigned buttons and opens PhysicalShortcutsDialog for the chosen one. The dialog uses
 * CaptureShortcutKeys to see key events before normal dispatch. A first press records the button
 * and its device, and the matching release saves the binding unless another action already uses
 * that input; on a clash it shows the clash and offers Save. Each change calls onChanged, so the
 * rows read the bindings again from PhysicalShortcuts.
 */
package com.taldevik.launcher.ui

import android.util.Log
import android.view.KeyEvent
import android.view.Window
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.taldevik.launcher.R
import com.taldevik.launcher.input.PhysicalShortcuts

/**
 * Shows one settings row per action. modifierFor lets the caller attach a Modifier to each
 * action's assign button.
 */
@Composable
fun PhysicalShortcutRows(
    onChanged: () -> Unit = {},
    modifierFor: (PhysicalShortcuts.Action) -> Modifier = { Modifier },
) {
    val ctx = LocalContext.current
    // Read once and kept; it is refreshed only by the dialog's onChanged callback, so changes made
    // elsewhere are not seen until then.
    val bindings = remember { mutableStateOf(PhysicalShortcuts.read(ctx)) }
    // The action whose dialog is open, or null when no dialog is shown.
    val editing = remember { mutableStateOf<PhysicalShortcuts.Action?>(null) }
    Column {
        PhysicalShortcuts.Action.entries.forEach { action ->
            val assigned = bindings.value.filter { it.action == action }
            // The hint joins "label · name" for each assigned button, for example two buttons give
            // "A · Pad, X · Pad". No bindings give an empty string, which becomes a null hint.
            SettingsRow(
                title = stringResource(action.label),
                hint = assigned.joinToString { "${it.button.label} · ${it.button.name}" }.ifEmpty { null },
            ) {
                // The button reads as default when the action has no binding and as custom
                // otherwise.
                val label = if (assigned.isEmpty()) R.string.game_settings_default else R.string.ctrl_custom
                SecondaryButton(
                    label = stringResource(label),
                    fillWidth = true,
                    modifier = modifierFor(action).width(LocalChipMinWidth.current).testTag("shortcuts-assign-${action.name}"),
                ) { editing.value = action }
            }
        }
    }
    // Dismissing clears editing, which removes the dialog. A change rereads the bindings so the
    // hints update.
    editing.value?.let {
        PhysicalShortcutsDialog(it, onDismiss = { editing.value = null }) {
            bindings.value = PhysicalShortcuts.read(ctx)
            onChanged()
        }
    }
}

/**
 * Captures one button for action and saves it, shows clashes with existing bindings, and lists
 * this action's current bindings with a reset control for each.
 */
@Composable
fun PhysicalShortcutsDialog(
    action: PhysicalShortcuts.Action,
    onDismiss: () -> Unit,
    onChanged: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // Snapshot taken when the dialog opens. Clash checks and the lists below use this snapshot,
    // not bindings saved later.
    val existing = remember { PhysicalShortcuts.read(ctx) }
    val captured = remember { mutableStateOf<PhysicalShortcuts.Button?>(null) }
    // True while waiting for a press and release. While it is true the dialog's own back dismissal
    // is off, so Back reaches the capture handler instead.
    val listening = remember { mutableStateOf(true) }
    // -1 means no device has been captured yet.
    val capturedDevice = remember { mutableStateOf(-1) }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = !listening.value, usePlatformDefaultWidth = false),
    ) {
        // Returning true consumes the event. The branches that return false let it pass on to
        // normal window dispatch.
        CaptureShortcutKeys { event ->
            when {
                // Back or B cancels while waiting for a button press.
                listening.value && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 &&
                    (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_BUTTON_B) -> {
                    listening.value = false
                    onDismiss()
                }
                // After capture ends, keys go to normal dispatch so the Save, Retry and Close
                // buttons can be used.
                !listening.value -> return@CaptureShortcutKeys false
                // Volume keys are never captured and keep their usual effect.
                PhysicalShortcuts.isVolumeKey(event) -> return@CaptureShortcutKeys false
                // Only the first non-repeat press is captured. Keys that PhysicalShortcuts.button
                // does not recognise return null and are swallowed without effect.
                captured.value == null && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 -> {
                    val button = PhysicalShortcuts.button(event)
                    if (button != null) {
                        captured.value = button
                        // The device is kept so that a release of the same key on another device
                        // does not count.
                        capturedDevice.value = event.deviceId
                        Log.i("PhysicalShortcuts", "capture device=${button.name} key=${event.keyCode} scan=${event.scanCode} source=0x${event.source.toString(16)}")
                    }
                }
                // Releasing the captured button saves it right away unless it clashes with another action.
                event.action == KeyEvent.ACTION_UP && event.deviceId == capturedDevice.value &&
                    captured.value?.matches(event) == true -> {
                    listening.value = false
                    val button = captured.value ?: return@CaptureShortcutKeys true
                    // Only bindings of other actions count. A button already bound to this action
                    // is not a clash.
                    val conflict = existing.any { it.action != action && it.button.sameInput(button) }
                    // On a clash the dialog stays open with listening off, which shows the clash
                    // list and the Save button.
                    if (!conflict) {
                        PhysicalShortcuts.assign(ctx, button, action)
                        onChanged()
                        onDismiss()
                    }
                }
            }
            true
        }
        CompositionLocalProvider(LocalFrontFocus provides null) {
            val shape = RoundedCornerShape(16.dp)
            val dialogWidth = 560
            val dialogMargin = 12
            // The height cap leaves 24dp, twice the 12dp margin, so the dialog fits on screen and
            // scrolls inside.
            val screenHeight = LocalConfiguration.current.screenHeightDp - 24
            Surface(
                shape = shape,
                modifier = Modifier.padding(dialogMargin.dp).widthIn(max = dialogWidth.dp).fillMaxWidth()
                    .heightIn(max = screenHeight.dp),
            ) {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState())
                        .padding(18.dp).controllerBack(onDismiss),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        stringResource(R.string.shortcuts_capture, stringResource(action.label)),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    val current = captured.value
                    if (current == null) Text(stringResource(R.string.shortcuts_press))
                    else {
                        Text(
                            stringResource(
                                R.string.shortcuts_detected,
                                current.name,
                                current.label,
                            ),
                        )
                        // A button is held but not yet released, so the user is asked to release
                        // it.
                        if (listening.value) Text(stringResource(R.string.shortcuts_release))
                        else {
                            // Lists bindings that use the same input for any action, or that bind
                            // this action on the same device. These are shown beside Save.
                            existing.filter { it.button.sameInput(current) || (it.button.device == current.device && it.action == action) }.forEach {
                                Text(it.button.label + " · " + it.button.name)
                                Text(stringResource(R.string.shortcuts_conflict, stringResource(it.action.label)))
                            }
                            // Save assigns even when clashes are listed above.
                            SecondaryButton(stringResource(R.string.shortcuts_save), modifier = Modifier.testTag("shortcuts-save")) {
                                PhysicalShortcuts.assign(ctx, current, action)
                                onChanged()
                                onDismiss()
                            }
                        }
                        // Retry puts all three capture states back to their starting values, so
                        // the next press is captured again.
                        SecondaryButton(stringResource(R.string.shortcuts_retry), modifier = Modifier.testTag("shortcuts-retry")) { captured.value = null; capturedDevice.value = -1; listening.value = true }
                    }
                    Text(stringResource(R.string.shortcuts_limitations), style = MaterialTheme.typography.bodySmall)
                    // Each existing binding of this action gets a reset that removes it, reports
                    // the change and closes the dialog.
                    existing.filter { it.action == action }.forEach {
                        ActionRow(
                            stringResource(R.string.shortcuts_detected, it.button.name, it.button.label),
                            null,
                            actionLabel = stringResource(R.string.ctrl_reset),
                            onClick = { PhysicalShortcuts.remove(ctx, it); onChanged(); onDismiss() },
                            modifier = Modifier.testTag("shortcuts-remove"),
                        )
                    }
                    SecondaryButton(stringResource(R.string.common_close), modifier = Modifier.testTag("shortcuts-cancel"), onClick = onDismiss)
                }
            }
        }
    }
}

/**
 * Routes the dialog window's key events to onKey first while this composable stays in composition.
 */
@Composable
internal fun CaptureShortcutKeys(onKey: (KeyEvent) -> Boolean) {
    // The window callback is installed once per window, so the handler is read through this state
    // to always call the latest onKey.
    val handler = rememberUpdatedState(onKey)
    // Requires composition inside a Dialog. Any other parent view makes this cast throw.
    val provider = LocalView.current.parent as DialogWindowProvider
    val window = provider.window
    DisposableEffect(window) {
        val original = window.callback
        // Delegation passes every other Window.Callback method to the original callback unchanged.
        window.callback = object : Window.Callback by original {
            // The original dispatch runs only when the handler returns false.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean = handler.value(event) || original.dispatchKeyEvent(event)
        }
        // Restores the original callback when the effect leaves composition or the window changes.
        onDispose { window.callback = original }
    }
}

/*
 * Defines four dialogs on top of GlideAlertDialog, and each reports the user's choice only through
 * the callbacks passed in, so the caller owns whether a dialog is shown. ResetSettingsDialog is
 * the only one that keeps local state: a checkbox value that it hands to onConfirm. In
 * ConfirmDialog and ResetSettingsDialog the confirm button calls onDismiss before the action
 * callback. Every button gets focusGlide with a CircleShape.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.SecondScreenDisplay

/** Ask which screen a tapped app should open on (primary vs secondary). */
@Composable
fun ChooseAppDisplayDialog(
    app: HomeApp.LaunchableApp,
    secondaryDisplay: SecondScreenDisplay?,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onDismiss: () -> Unit,
) {
    // When secondaryDisplay is null, the text shows the secondary-gone message and the secondary
    // button is disabled, while the primary button still works. The secondary choice sits in the
    // dismissButton slot but calls onSecondary, so onDismiss is reached only through
    // onDismissRequest.
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.main_launch_named, app.label)) },
        text = {
            Text(
                secondaryDisplay?.let { stringResource(R.string.main_choose_screen, it.label) }
                    ?: stringResource(R.string.main_secondary_gone),
            )
        },
        confirmButton = {
            TextButton(
                onClick = onPrimary,
                modifier = Modifier.focusGlide(shape = CircleShape),
            ) { Text(stringResource(R.string.first_screen)) }
        },
        dismissButton = {
            TextButton(
                onClick = onSecondary,
                enabled = secondaryDisplay != null,
                modifier = Modifier.focusGlide(shape = CircleShape),
            ) { Text(stringResource(R.string.second_screen)) }
        },
    )
}

/** Generic confirm dialog. */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(
                {
                    // onDismiss runs first, so if both callbacks write the same dialog state in
                    // the caller, the write made by onConfirm is the one that remains.
                    onDismiss()
                    onConfirm()
                },
                modifier = Modifier.focusGlide(shape = CircleShape),
            ) { Text(confirm) }
        },
        dismissButton = {
            TextButton(
                onDismiss,
                modifier = Modifier.focusGlide(shape = CircleShape),
            ) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * Offers three choices: repair, remove or cancel. Neither onRepair nor onRemove calls onDismiss
 * here, so the caller must close the dialog itself after either action.
 */
@Composable
fun RuntimeActionsDialog(
    onRepair: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.setup_runtime_advanced_title)) },
        text = { Text(stringResource(R.string.setup_runtime_advanced_message)) },
        confirmButton = {
            TextButton(onRepair, modifier = Modifier.focusGlide(shape = CircleShape)) {
                Text(stringResource(R.string.setup_action_repair))
            }
        },
        dismissButton = {
            Row {
                // Remove and Cancel share the dismiss slot inside one Row, which places them side
                // by side next to the Repair button.
                TextButton(onRemove, modifier = Modifier.focusGlide(shape = CircleShape)) {
                    Text(stringResource(R.string.setup_action_remove))
                }
                TextButton(onDismiss, modifier = Modifier.focusGlide(shape = CircleShape)) {
                    Text(stringResource(R.string.cancel))
                }
            }
        },
    )
}

@Composable
fun ResetSettingsDialog(
    onConfirm: (resetProfiles: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Held with remember, so it starts as false each time the dialog enters composition and is
    // read only when the confirm button is pressed.
    var resetProfiles by remember { mutableStateOf(false) }
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.main_reset_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.setup_reset_settings_body))
                // The whole row is toggleable, so selecting either the label or the box flips
                // resetProfiles, and the row acts as one focus target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusGlide()
                        .toggleable(
                            value = resetProfiles,
                            role = Role.Checkbox,
                            onValueChange = { resetProfiles = it },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Passing null for onCheckedChange leaves click handling to the row's
                    // toggleable, so the box only displays the state and a tap does not toggle it
                    // twice.
                    Checkbox(checked = resetProfiles, onCheckedChange = null)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.setup_reset_settings_profiles),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                {
                    // Dismisses before confirming, the same order as in ConfirmDialog. onConfirm
                    // receives the value resetProfiles has when the button is pressed, for example
                    // true if the box was ticked.
                    onDismiss()
                    onConfirm(resetProfiles)
                },
                modifier = Modifier.focusGlide(shape = CircleShape),
            ) {
                Text(stringResource(R.string.setup_reset_settings_confirm))
            }
        },
        dismissButton = {
            TextButton(onDismiss, modifier = Modifier.focusGlide(shape = CircleShape)) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}

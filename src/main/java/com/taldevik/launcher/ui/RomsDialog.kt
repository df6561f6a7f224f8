/*
 * Renders the ROMs folder dialog as a stateless composable: the caller holds the folder path and
 * the callbacks, and the dialog only reads path to pick button labels, the second button and text
 * colors, then forwards clicks. Nothing is stored here, so after onChoose or onClear the caller
 * must pass the new path before the dialog shows any change.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

/**
 * ROMs folder dialog. Shows the chosen folder (or a placeholder when none is set) and lets
 * the user choose or change it, or clear it once one is set.
 */
@Composable
fun RomsDialog(
    path: String?,
    onChoose: () -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    GlideAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onChoose, modifier = Modifier.focusGlide(CircleShape)) {
                // The same confirm callback serves both a first choice and a change, and only the
                // label follows path; for example, null shows roms_choose.
                Text(stringResource(if (path == null) R.string.roms_choose else R.string.roms_change))
            }
        },
        dismissButton = {
            if (path != null) {
                // With a folder set, this slot offers clearing instead of closing, so the dialog
                // can then be dismissed only through onDismissRequest.
                TextButton(onClick = onClear, modifier = Modifier.focusGlide(CircleShape)) {
                    Text(stringResource(R.string.action_clear))
                }
            } else {
                TextButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape)) {
                    Text(stringResource(R.string.common_close))
                }
            }
        },
        title = { Text(stringResource(R.string.roms_title)) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The explanation depends on the "Mount shared storage" setting.
                val context = LocalContext.current
                Text(
                    stringResource(if (SessionPrefs.mountSharedStorage(context)) R.string.roms_text else R.string.roms_text_unmounted),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(10.dp))
                // A null path shows the roms_none placeholder in the dimmer onSurfaceVariant
                // color, so an unset folder reads as secondary text rather than as a real path.
                Text(
                    path ?: stringResource(R.string.roms_none),
                    color = if (path != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(6.dp))
                // This note is shown whether or not a folder is set.
                Text(
                    stringResource(R.string.roms_applies),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

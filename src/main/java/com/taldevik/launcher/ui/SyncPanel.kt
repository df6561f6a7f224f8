/*
 * Renders the Sync settings tab from Syncthing's shared state. SyncPanel picks one of four layouts
 * by checking, in order, whether sync is enabled, whether the phase is FAILED, whether a status
 * snapshot exists yet, and otherwise shows the status, folders, offered folders, devices and
 * this-device groups. While the panel is composed it holds a watch on Syncthing and releases it on
 * dispose. Two local flags raise the turn-off and device-id dialogs, which are drawn after the
 * groups. The smaller composables draw one status line, one device row, one folder row with a
 * confirmed remove, and an add-folder row; both dialogs close by setting their shown state's
 * target to false and leave the dismiss callback to rememberShown.
 */
package com.taldevik.launcher.ui

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.sync.SyncDevice
import com.taldevik.launcher.sync.SyncFolder
import com.taldevik.launcher.sync.SyncSnapshot
import com.taldevik.launcher.sync.Syncthing

/**
 * The Sync tab: the on/off switch, and while Syncthing runs its status, folders, devices and this
 * device's id. [enabled] is false while the launcher is busy; [onAdvanced] opens the sub-page.
 */
@Composable
fun SyncPanel(host: MenuHost, enabled: Boolean, onAdvanced: () -> Unit) {
    // Kept for Syncthing.setEnabled, which takes a Context when the switch turns sync on.
    val ctx = LocalContext.current
    // The daemon keeps its status fresh only while someone watches it.
    DisposableEffect(Unit) {
        // The effect is keyed on Unit, so one watch spans the panel's whole stay in composition
        // instead of restarting on each recomposition; the returned stop function is the only way
        // to end it.
        val stop = Syncthing.watch()
        onDispose { stop() }
    }
    // Set by the running switch in each of the three "on" layouts and cleared only by
    // TurnOffDialog's dismiss callback.
    var askOff by remember { mutableStateOf(false) }
    // Raised from the details group; the dialog also needs a snapshot, see the guard at the end.
    var showId by remember { mutableStateOf(false) }
    // Read once per composition so the branch choice and the id dialog below see the same value;
    // it is null until the first status arrives.
    val snap = Syncthing.snapshot
    // Branch order matters: a disabled service shows the off switch even if the phase is FAILED,
    // and a failure is shown even when no snapshot exists.
    when {
        !Syncthing.enabled -> SettingsGroup(stringResource(R.string.sync_running_group)) {
            SettingsRow(stringResource(R.string.sync_running), stringResource(R.string.sync_not_running)) {
                // Always drawn unchecked here, and onToggle acts only on a request to turn on, so
                // this switch can only start sync.
                ToggleSwitch(
                    checked = false,
                    enabled = enabled,
                    label = stringResource(R.string.sync_running),
                    onToggle = { if (it) Syncthing.setEnabled(ctx, true) },
                )
            }
        }
        Syncthing.phase == Syncthing.Phase.FAILED -> SettingsGroup(stringResource(R.string.sync_running_group)) {
            // The failure text from Syncthing becomes the row's hint under the failed title.
            SettingsRow(stringResource(R.string.sync_status_failed), Syncthing.failure) {
                SyncFailedRetryButton { Syncthing.restart() }
            }
            SettingsRow(stringResource(R.string.sync_advanced), stringResource(R.string.sync_advanced_hint)) {
                SyncFailedOpenButton(onAdvanced)
            }
            SettingsRow(stringResource(R.string.sync_running), stringResource(R.string.sync_running_hint)) {
                // Turning off goes through askOff rather than stopping directly, so every way to
                // switch sync off passes through TurnOffDialog.
                SyncFailedAutoToggle { askOff = true }
            }
        }
        // Starting, or running before the first status arrived.
        snap == null -> SettingsGroup(stringResource(R.string.sync_running_group)) {
            SettingsRow(stringResource(R.string.sync_running), stringResource(R.string.sync_starting)) {
                SyncFailedAutoToggle { askOff = true }
            }
        }
        else -> {
            SettingsGroup(stringResource(R.string.sync_running_group)) {
                SyncRunningStatusGroup(snap) { askOff = true }
            }
            SettingsGroup(stringResource(R.string.sync_folders_group)) {
                SyncRunningFoldersGroup(snap)
            }
            // The offers group appears only when at least one other device is offering a folder.
            if (snap.pendingFolders.isNotEmpty()) SettingsGroup(stringResource(R.string.sync_waiting)) {
                SyncWaitingGroup(snap)
            }
            SettingsGroup(stringResource(R.string.sync_devices_group)) {
                SyncRunningDevicesGroup(snap)
            }
            SettingsGroup(stringResource(R.string.sync_this_device)) {
                SyncRunningDetailsGroup(snap, onShowId = { showId = true }, onAdvanced = onAdvanced)
            }
        }
    }
    // The dialog's dismiss callback clears askOff, which removes it from composition.
    if (askOff) TurnOffDialog { askOff = false }
    // If the snapshot goes back to null while showId is true, the dialog disappears but showId
    // stays set, so it returns once a snapshot comes back.
    if (showId && snap != null) DeviceIdDialog(snap.myId) { showId = false }
}

/** The first block of a device id, e.g. "ABCDEFG" of "ABCDEFG-HIJKLMN-…". */
internal fun shortId(id: String): String = id.substringBefore('-')

/** How Syncthing is doing: paused, needing attention, syncing or up to date, with the rates. */
@Composable
internal fun StatusCard(snap: SyncSnapshot) {
    val ctx = LocalContext.current
    // Pause outranks attention, which outranks syncing: a paused daemon that is mid-sync still
    // reads as paused.
    val status = when {
        Syncthing.pauseRequested -> stringResource(R.string.sync_status_paused)
        snap.needsAttention -> stringResource(R.string.sync_status_attention)
        // The percent is appended to the label, e.g. the syncing text followed by " 42%".
        snap.syncing -> stringResource(R.string.sync_status_syncing) + " ${snap.percent}%"
        else -> stringResource(R.string.sync_status_up_to_date)
    }
    // Three arguments fill the summary: download rate, upload rate and bytes still needed, each
    // formatted by Formatter.formatShortFileSize, e.g. "↓ 1.2 MB/s".
    val summary = stringResource(
        R.string.sync_summary,
        "↓ " + Formatter.formatShortFileSize(ctx, snap.inRate) + "/s",
        "↑ " + Formatter.formatShortFileSize(ctx, snap.outRate) + "/s",
        Formatter.formatShortFileSize(ctx, snap.needBytes),
    )
    SettingsRow(status, summary)
}

/** One paired device: its name (or short id) and where it is connected from. */
@Composable
internal fun DeviceRow(device: SyncDevice) {
    // A blank name falls back to the id's first block; the address shows only while connected, and
    // a null address gives an empty hint.
    SettingsRow(
        device.name.ifBlank { shortId(device.id) },
        if (device.connected) device.address.orEmpty() else stringResource(R.string.sync_offline),
    )
}

/** One shared folder: label, local path and a remove button that asks first. */
@Composable
internal fun FolderRow(folder: SyncFolder) {
    // Each folder row keeps its own confirmation flag, so only the row tapped asks.
    var confirm by remember { mutableStateOf(false) }
    SettingsRow(folder.label.ifBlank { folder.id }, folder.path) {
        SecondaryButton(stringResource(R.string.sync_remove_folder), compact = true, onClick = { confirm = true })
    }
    if (confirm) {
        // The flag is cleared before the removal call, so the dialog leaves on confirm whatever
        // removeFolder does.
        ConfirmDialog(
            title = stringResource(R.string.sync_remove_folder),
            text = stringResource(R.string.sync_remove_folder_hint),
            confirm = stringResource(R.string.sync_remove_folder),
            onConfirm = {
                confirm = false
                Syncthing.removeFolder(folder.id)
            },
            onDismiss = { confirm = false },
        )
    }
}

/** Picks a folder and shares it with every paired device. */
@Composable
internal fun AddFolderRow(devices: List<SyncDevice>) {
    val ctx = LocalContext.current
    var picking by remember { mutableStateOf(false) }
    // The hint switches when no devices are paired, since the folder would then be shared with no
    // one.
    ActionRow(
        title = stringResource(R.string.sync_new_folder),
        hint = if (devices.isEmpty()) stringResource(R.string.sync_share_none) else stringResource(R.string.sync_share_with),
        actionLabel = stringResource(R.string.sync_share),
        onClick = { picking = true },
    )
    if (picking) {
        // The picked directory's name becomes the folder label, and every device in the list is
        // given access; the completion callback is empty.
        SyncFolderPicker(
            title = stringResource(R.string.sync_new_folder),
            initialName = null,
            onDismiss = { picking = false },
            onPick = { dir -> Syncthing.addFolder(ctx, dir, dir.name, devices.map { it.id }) {} },
        )
    }
}

/** Asks before stopping Syncthing; "forget" also drops its identity and folders. */
@Composable
private fun TurnOffDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val c = MaterialTheme.colorScheme
    val shown = rememberShown(onDismiss)
    val close = { shown.targetState = false }
    AppDialog(shown = shown, onDismiss = close, "syncOff", false, maxWidth = 480.dp) {
        DialogTitleRow(stringResource(R.string.sync_off_title), onClose = close)
        Text(stringResource(R.string.sync_off_body), color = c.onSurfaceVariant, fontSize = 13.5.sp)
        Text(stringResource(R.string.sync_off_forget_hint), color = c.onSurfaceVariant, fontSize = 12.5.sp)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
        ) {
            SecondaryButton(stringResource(R.string.common_cancel), compact = true, onClick = close)
            // Both stop buttons call setEnabled before close; only this one passes forget = true.
            SecondaryButton(stringResource(R.string.sync_off_forget), compact = true, onClick = {
                Syncthing.setEnabled(ctx, false, forget = true)
                close()
            })
            PrimaryButton(stringResource(R.string.sync_turn_off), onClick = {
                Syncthing.setEnabled(ctx, false)
                close()
            })
        }
    }
}

/** This device's full id, to type or read into another device. */
@Composable
private fun DeviceIdDialog(id: String, onDismiss: () -> Unit) {
    val shown = rememberShown(onDismiss)
    val close = { shown.targetState = false }
    AppDialog(shown = shown, onDismiss = close, "syncDeviceId", false, maxWidth = 520.dp) {
        DialogTitleRow(stringResource(R.string.sync_device_id), onClose = close)
        // Monospace keeps the id's characters evenly spaced for reading it across to another
        // device.
        Text(id, color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
    }
}

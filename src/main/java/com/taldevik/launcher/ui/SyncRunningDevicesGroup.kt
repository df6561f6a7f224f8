/*
 * Lists each device in the snapshot, shows a placeholder row when there are none, and always ends
 * with a row that opens the web UI.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.sync.SyncSnapshot

@Composable
internal fun ColumnScope.SyncRunningDevicesGroup(snap: SyncSnapshot) {
    // The placeholder is added on its own, since forEach below draws nothing for an empty list.
    if (snap.devices.isEmpty()) {
        SettingsRow(title = stringResource(R.string.sync_no_devices), hint = null, trailing = {})
    }
    snap.devices.forEach { DeviceRow(it) }
    // Devices are paired in Syncthing's own web UI.
    val ctx = LocalContext.current
    ActionRow(stringResource(R.string.sync_open_web_ui), actionLabel = stringResource(R.string.sync_open), onClick = { openWebUi(ctx) })
}

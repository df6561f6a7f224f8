/*
 * Renders folder rows, a placeholder row when the list is empty, and an add-folder row that
 * receives the device list.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.sync.SyncSnapshot

@Composable
internal fun ColumnScope.SyncRunningFoldersGroup(snap: SyncSnapshot) {
    if (snap.folders.isEmpty()) {
        SettingsRow(title = stringResource(R.string.sync_no_folders), hint = null, trailing = {})
    }
    // Higher blocked values come first, and the stable sort keeps snapshot order among ties.
    snap.folders.sortedByDescending { it.blocked }.forEach { FolderRow(it) }
    AddFolderRow(snap.devices)
}

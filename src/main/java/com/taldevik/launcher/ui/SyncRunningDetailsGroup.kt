/*
 * Adds two settings rows to the caller's column. The first shows snap.myId passed through shortId,
 * with a QR button that calls onShowId. The second is an advanced-settings row whose open button
 * calls onAdvanced. Both buttons only forward clicks to the caller.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.sync.SyncSnapshot

@Composable
internal fun ColumnScope.SyncRunningDetailsGroup(
    snap: SyncSnapshot,
    onShowId: () -> Unit,
    onAdvanced: () -> Unit,
) {
    SettingsRow(
        title = stringResource(R.string.sync_device_id),
        hint = shortId(snap.myId),
        trailing = { SecondaryButton(stringResource(R.string.sync_show_qr), enabled = true, onClick = onShowId) },
    )
    SettingsRow(
        title = stringResource(R.string.sync_advanced),
        hint = stringResource(R.string.sync_advanced_hint),
        trailing = { SecondaryButton(stringResource(R.string.sync_open), enabled = true, onClick = onAdvanced) },
    )
}

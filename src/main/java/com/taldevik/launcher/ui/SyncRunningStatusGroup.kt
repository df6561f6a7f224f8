/*
 * Shows the status card, then a running row with a hint whose switch is fixed on. Turning it off
 * calls onOff; turning it on is ignored.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.sync.SyncSnapshot

@Composable
internal fun ColumnScope.SyncRunningStatusGroup(
    snap: SyncSnapshot,
    onOff: () -> Unit,
) {
    StatusCard(snap)
    // This has the same toggle behaviour as SyncFailedAutoToggle, placed as a row's trailing
    // content.
    SettingsRow(
        title = stringResource(R.string.sync_running),
        hint = stringResource(R.string.sync_running_hint),
        trailing = {
            ToggleSwitch(
                checked = true,
                onToggle = { if (!it) onOff() },
                label = stringResource(R.string.sync_running),
            )
        },
    )
}

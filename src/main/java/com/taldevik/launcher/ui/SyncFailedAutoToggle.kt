/*
 * Renders a sync switch pinned to checked; toggling it off calls onOff, while toggling it on does
 * nothing.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun SyncFailedAutoToggle(onOff: () -> Unit) {
    ToggleSwitch(
        checked = true,
        onToggle = { if (!it) onOff() },
        label = stringResource(R.string.sync_running),
    )
}

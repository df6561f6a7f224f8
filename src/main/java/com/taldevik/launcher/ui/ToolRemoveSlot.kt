package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.R
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.storage.ToolState
import com.taldevik.launcher.storage.ToolUsage

/**
 * Shows a remove button for an unused tool, enabled only while no session is
 * running and storage isn't busy. Shows a lock icon for any other tool state.
 */
@Composable
fun ToolRemoveSlot(usage: ToolUsage, sessionRunning: Boolean, onRemove: (ToolUsage) -> Unit, colors: ColorScheme) {
    // Only unused tools offer removal; every other state shows a lock instead.
    if (usage.state == ToolState.UNUSED) {
        // The button stays visible while a session runs or storage is busy, but is disabled.
        SecondaryButton(
            stringResource(R.string.storage_remove),
            enabled = !sessionRunning && !StorageState.busy,
            onClick = { onRemove(usage) },
        )
    } else {
        // A null content description means accessibility services skip this icon.
        Icon(Icons.Outlined.Lock, null, Modifier.size(16.dp), colors.onSurfaceVariant)
    }
}

/*
 * Shows a remove button for an unused component; clicking it only stores that component in the
 * shared confirm state and removes nothing itself.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.ComponentUsage

// Only components that are no longer in use can be removed; removal first asks for confirmation.
@Composable
internal fun ComponentUsageRemoveButton(
    usage: ComponentUsage,
    busy: Boolean,
    confirm: MutableState<ComponentUsage?>,
) {
    // In-use components get no button at all.
    if (!usage.inUse) {
        // Disabled while busy, so no new confirmation can be requested then.
        SecondaryButton(
            stringResource(R.string.storage_remove),
            enabled = !busy,
            compact = true,
            onClick = remember(usage) { { confirm.value = usage } },
        )
    }
}

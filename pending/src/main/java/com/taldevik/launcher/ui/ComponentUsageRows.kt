/*
 * Lists original components as item rows, each showing its version with a kept or old note, its
 * byte size, a usage pill and, for unused entries, a remove button.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.ComponentUsage

@Composable
internal fun ComponentUsageRows(
    originals: List<ComponentUsage>,
    colors: ColorScheme,
    busy: Boolean,
    confirm: MutableState<ComponentUsage?>,
) {
    // Only the row whose index equals lastIndex is flagged as last; an empty list draws nothing.
    originals.forEachIndexed { index, usage ->
        ItemRow(
            componentLabel(usage),
            "${usage.version} · ${stringResource(if (usage.inUse) R.string.storage_original_kept else R.string.storage_original_old)}",
            usage.bytes,
            index == originals.lastIndex,
            { OriginalUsageTagLabel(usage, colors) },
        ) {
            ComponentUsageRemoveButton(usage, busy, confirm)
        }
    }
}

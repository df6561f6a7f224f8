/*
 * Sums the size of every chosen target through bytesOf and shows the total on a primary button
 * that only raises the bulk confirmation flag.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** Bulk remove button, shown only while something is selected; labelled with the total size it frees. */
@Composable
internal fun GameDataViewRemoveSelectedButton(
    chosen: List<DataTarget>,
    busy: Boolean,
    confirmBulk: MutableState<Boolean>,
    bytesOf: (DataTarget, Boolean, Boolean) -> Long,
) {
    if (chosen.isNotEmpty()) {
        var total = 0L
        for (target in chosen) {
            // Both flags are passed as true for every target, and bytesOf decides what they count.
            total += bytesOf(target, true, true)
        }
        // Decimal gigabytes are shown, so 2500000000 bytes reads 2.5 GB. Locale.ROOT keeps the dot
        // as the separator.
        PrimaryButton(
            stringResource(R.string.storage_remove_selected, String.format(java.util.Locale.ROOT, "%.1f GB", total / 1e9)),
            !busy,
            compact = true,
            onClick = remember { { confirmBulk.value = true } },
        )
    }
}

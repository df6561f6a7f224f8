/*
 * Wires one secondary button to StorageState.clean with only CleanItem.LEFTOVERS, and disables it
 * while busy.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.CleanItem
import com.taldevik.launcher.storage.StorageState

/** Removes all leftovers at once, without confirmation and ignoring progress. */
@Composable
internal fun GameDataViewCleanLeftoversButton(busy: Boolean, ctx: Context) {
    // remember(ctx) keeps a single click handler across recompositions until the context changes,
    // and the empty trailing lambda discards the clean callback.
    SecondaryButton(
        stringResource(R.string.storage_remove),
        !busy,
        true,
        onClick = remember(ctx) { { StorageState.clean(ctx, setOf(CleanItem.LEFTOVERS)) { } } },
    )
}

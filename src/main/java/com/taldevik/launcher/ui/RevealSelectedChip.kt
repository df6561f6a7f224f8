package com.taldevik.launcher.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import com.taldevik.launcher.stores.Store
import kotlinx.coroutines.CoroutineScope

/**
 * A suspend block, so it can wait on bringIntoView; unselected chips do nothing.
 */
@Suppress("FunctionName")
// Scrolls the chip into view when its store is the selected one.
internal fun RevealSelectedChip(
    selected: String,
    store: Store,
    reveal: BringIntoViewRequester
): suspend CoroutineScope.() -> Unit = {
    if (selected == store.id) reveal.bringIntoView()
}

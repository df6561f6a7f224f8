/*
 * Runs patch recovery for a game on the IO dispatcher and reports only a failure's message into
 * the error state. A success writes nothing.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.gog.GogMaintenance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recoverPatchAndReport(
    ctx: Context,
    game: InstalledStoreGame,
    errorDelegate: MutableState<String?>,
    busyDelegate: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) { GogMaintenance.recoverPatch(ctx, game) }
    }.onFailure { errorDelegate.value = it.message }
    // Reached after either outcome, ending the busy state.
    busyDelegate.value = false
}

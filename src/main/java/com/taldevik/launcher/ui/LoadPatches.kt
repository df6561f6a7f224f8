/*
 * Fetches a game's patches off the main thread and writes either the list or the failure message
 * into the given state holders.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.gog.GogMaintenance
import com.taldevik.launcher.stores.gog.GogOfflineDownload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPatches(
    ctx: Context,
    game: InstalledStoreGame,
    patchesDelegate: MutableState<List<GogOfflineDownload>?>,
    errorDelegate: MutableState<String?>,
    busyDelegate: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) { GogMaintenance.patches(ctx, game) }
    }.onSuccess { patchesDelegate.value = it }
        .onFailure { errorDelegate.value = it.message }
    // This runs after both success and failure, so the busy flag is cleared whatever the fetch
    // did.
    busyDelegate.value = false
}

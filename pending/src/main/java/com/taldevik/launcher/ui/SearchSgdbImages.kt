/*
 * Loads SteamGridDb image options for one found game and art slot on the IO dispatcher, reporting
 * progress through Compose state. The game is marked picked, the list emptied and busy set before
 * the load; the results and their status are written back afterwards.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.SteamGridDb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchSgdbImages(
    found: SteamGridDb.Game,
    picked: MutableState<SteamGridDb.Game?>,
    images: MutableState<List<AddedGameArt.Option>?>,
    busy: MutableState<Boolean>,
    status: MutableState<SteamGridDb.Status?>,
    app: Context,
    slot: AddedGameArt.Slot,
) {
    picked.value = found
    images.value = emptyList()
    busy.value = true
    // Resets status to OK so an earlier failure is not shown during the new load.
    status.value = SteamGridDb.Status.OK
    val loaded = withContext(Dispatchers.IO) { found.loadSgdbImages(app, slot) }
    images.value = loaded.items
    status.value = loaded.status
    busy.value = false
}

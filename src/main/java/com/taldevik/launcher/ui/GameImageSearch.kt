/*
 * Fetches art options for one SteamGridDb game and art slot and drives Compose state around the
 * fetch: the game is marked picked, the old list cleared and busy raised first, then items and
 * status are published and busy is lowered.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.SteamGridDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadGameImages(
    app: Context,
    game: SteamGridDb.Game,
    slot: AddedGameArt.Slot,
    picked: MutableState<SteamGridDb.Game?>,
    images: MutableState<List<AddedGameArt.Option>>,
    busy: MutableState<Boolean>,
    status: MutableState<SteamGridDb.Status>,
) {
    picked.value = game
    // Clearing before the fetch keeps a previously picked game's images from showing while the new
    // list loads.
    images.value = emptyList()
    busy.value = true
    status.value = SteamGridDb.Status.OK
    // Only the fetch leaves the caller's context, so every state write stays on the caller's
    // thread.
    val found = withContext(Dispatchers.IO) {
        AddedGameArt.gameImages(app, game.id, slot)
    }
    images.value = found.items
    status.value = found.status
    busy.value = false
}

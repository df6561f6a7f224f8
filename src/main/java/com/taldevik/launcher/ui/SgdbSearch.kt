/*
 * Searches SteamGridDb for the query held in state and publishes the matches and status. It may
 * then jump straight to the image step: busy is raised and any pick cleared before the IO search,
 * and afterwards a game is passed to showImages.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.SteamGridDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runSgdbSearch(
    app: Context,
    query: MutableState<String>,
    busy: MutableState<Boolean>,
    picked: MutableState<SteamGridDb.Game?>,
    status: MutableState<SteamGridDb.Status>,
    matches: MutableState<List<SteamGridDb.Game>>,
    showImages: (SteamGridDb.Game) -> Unit,
) {
    busy.value = true
    picked.value = null
    status.value = SteamGridDb.Status.OK
    val found = withContext(Dispatchers.IO) {
        // query.value is read here and again after the search, so an edit made during the search
        // can change which game is chosen.
        AddedGameArt.searchGames(app, query.value)
    }
    matches.value = found.items
    status.value = found.status
    busy.value = false
    // Open images right away for a game whose name match scores 3, or for a lone result.
    val game = found.items.firstOrNull { AddedGameArt.nameMatch(query.value, it.name) == 3 }
        ?: found.items.singleOrNull()
    // For example, two results where neither scores 3 open nothing. One result opens even when its
    // name match is weak.
    if (game != null) showImages(game)
}

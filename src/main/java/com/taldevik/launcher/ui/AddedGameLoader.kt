/*
 * Suspends the caller while AddedGameEdits.game reads one added game for a folder on the IO
 * dispatcher, passing a null result straight back.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.AddedGameEdits
import com.taldevik.launcher.frontend.AddedGames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadAddedGame(app: Context, folder: String): AddedGames.Game? =
    withContext(Dispatchers.IO) { AddedGameEdits.game(app, folder) }

package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.AddedGameEdits
import com.taldevik.launcher.frontend.AddedGames

/**
 * Looks up the added game stored under [folder].
 */
private suspend fun loadStoredGame(app: Context, folder: String): AddedGames.Game? =
    AddedGameEdits.game(app, folder)

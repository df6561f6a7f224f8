/*
 * Fetches a game's achievements from the given store source; a null context throws.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.stores.StoreAchievements

private suspend fun fetchAchievements(source: StoreAchievements, context: Context?, game: StoreAchievements.Game) =
    source.fetch(context!!, game)

/*
 * Reads a game's cached achievements from the given store source; a null context throws.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.stores.StoreAchievements

private suspend fun cachedAchievements(source: StoreAchievements, context: Context?, game: StoreAchievements.Game) =
    source.cached(context!!, game)

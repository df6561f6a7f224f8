/*
 * Returns Library's Steam games, most recently played first, or an empty list if anything throws.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.Library

private fun loadSteamGames(context: Context): List<Library.SteamGame> =
    runCatching { Library.steamGames(context).sortedByDescending { it.lastPlayed } }.getOrDefault(emptyList())

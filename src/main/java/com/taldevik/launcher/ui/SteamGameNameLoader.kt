/*
 * Looks up a game name by id, yielding null if the lookup throws.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.input.SteamTouchConfig

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.loadSteamGameName(context: Context, id: Long): String? =
    runCatching {
        // Passes only the id's low 32 bits.
        SteamTouchConfig.gameName(context, id.toInt())
    }.getOrNull()

/*
 * Lists the telemetry menu games matching the library's Steam games, empty if anything throws.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.TelemetryOutput

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.loadTelemetryMenuGames(context: Context): List<TelemetryOutput.MenuGame> =
    runCatching {
        // Unmapped app ids are dropped, and repeats removed.
        Library.steamGames(context)
            .mapNotNull { TelemetryOutput.MENU_GAMES[it.appId] }
            .distinct()
    }.getOrDefault(emptyList())

package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.frontend.Library
import kotlin.coroutines.cancellation.CancellationException

/** The Steam games from [Library], sorted descending. Any failure yields an empty list. */
internal suspend fun Context.loadSteamGames(): List<Library.SteamGame> =
  try {
    // Most recently played first.
    Library.steamGames(this).sortedByDescending { it.lastPlayed }
  } catch (e: CancellationException) {
    throw e
  } catch (_: Throwable) {
    // A failed load looks the same as an empty library.
    emptyList()
  }

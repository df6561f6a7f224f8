/*
 * Builds a soundtrack album for a Steam game by loading it from a directory.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.Soundtrack
import java.io.File

/**
 * Passes only the game's art to Soundtrack.load; suspending, so callers need a coroutine.
 */
private suspend fun loadedAlbum(ctx: Context, dir: File, game: Library.SteamGame): Soundtrack.Album =
    Soundtrack.load(ctx, dir, game.art)

/*
 * Lists a Steam game's save directories found under a prefix folder.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.GameSaves
import java.io.File

private fun loadSaves(context: Context, prefix: File, game: Library.SteamGame): List<GameSaves.SaveDir> =
    try {
        GameSaves.saves(context, prefix, game)
    } catch (e: Throwable) {
        emptyList()
    }

package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.AddedGames
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun runGamesFolderScan(
    scope: CoroutineScope,
    st: GamesDialogState,
    actions: FrontEndActions,
    ctx: Context,
    dir: File,
    showHidden: Boolean,
) {
    // The scan runs on IO. Each added game or path is sent back through scope.launch.
    val result = withContext(Dispatchers.IO) {
        AddedGames.addFolder(
            ctx.applicationContext, dir,
            { game -> scope.launch { onGameAdded(st, game) } },
            { path -> scope.launch { onPathAdded(st, path) } },
            showHidden,
        )
    }
    // Cleared only after the whole scan has returned.
    st.checking = null
    actions.onAddedGamesChanged(result.added.map { it.folder.path })
    // Only an open summary gets the count of games that were already added.
    val summary = st.summary
    if (summary != null) st.summary = summary.first to result.already
}

/** A game the scan added joins the open summary. */
internal fun onGameAdded(st: GamesDialogState, game: AddedGames.Game) {
    val summary = st.summary ?: return
    st.summary = (summary.first + game) to summary.second
}

/** The scan is looking at [path]. */
internal fun onPathAdded(st: GamesDialogState, path: String) {
    st.checking = path
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import kotlinx.coroutines.launch

/**
 * The games-manager modals that [GamesDialogState] opens: the add-game picker, the summary of a
 * folder scan, the game editor, and the art editors of Steam and store games ([steamGames] gives
 * the current entry of a game whose art is open).
 */
@Composable
internal fun GamesDialogs(a: FrontEndActions, steamGames: List<Library.SteamGame>) {
    val st = GamesDialogState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    if (st.adding) {
        // A picked program adds one game; Add all scans the folder shown, into the summary.
        ExePickerDialog(
            title = stringResource(R.string.games_add_title),
            onAddAll = { dir, showHidden ->
                st.adding = false
                st.summary = emptyList<AddedGames.Game>() to 0
                scope.launch { runGamesFolderScan(scope, st, a, context, dir, showHidden) }
            },
            onPick = { exe ->
                st.adding = false
                a.onAddGameExe(exe.path)
            },
            onDismiss = { st.adding = false },
        )
    }
    st.summary?.let { (games, already) ->
        AddedGamesSummaryDialog(
            games = games,
            already = already,
            checking = st.checking,
            onOpen = { path, exeUncertain, preview ->
                // The summary waits behind the editor; Back from the editor brings it back.
                st.behindEditor = st.summary
                st.summary = null
                st.editing = EditRequest(path, preview, if (exeUncertain) "exe" else null, fromSummary = true)
            },
            onRemove = { path, size, label -> a.onAddedGameRemoved(path, size, label) },
            onDismiss = { st.summary = null },
        )
    }
    st.editing?.let { request ->
        AddedGameEditor(
            request = request,
            onBack = {
                st.editing = null
                if (request.fromSummary) st.summary = st.behindEditor
                st.behindEditor = null
            },
            onClose = {
                st.editing = null
                st.behindEditor = null
            },
            onChanged = a.onLibraryChanged,
            onRemove = { path, size, label ->
                st.editing = null
                st.behindEditor = null
                a.onAddedGameRemoved(path, size, label)
            },
        )
    }
    st.steamArt?.let { picked ->
        val game = steamGames.firstOrNull { it.appId == picked.appId } ?: picked
        SteamGameArtEditor(
            game = game,
            onClose = { st.steamArt = null },
            onChanged = { a.onSteamGameArtChanged(game.appId) },
        )
    }
    st.storeArt?.let { game ->
        val folder = game.gameFiles?.path
        if (folder == null) {
            st.storeArt = null
        } else {
            StoreGameArtEditor(
                folder = folder,
                name = game.name,
                onClose = { st.storeArt = null },
                onChanged = a.onLibraryChanged,
            )
        }
    }
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library

/**
 * The single source of truth for the games-manager modals, kept outside the view so that it
 * survives the view being recreated.
 */
internal object GamesDialogState {
    /** Whether the add-game sheet is showing. */
    var adding by mutableStateOf(false)

    /** The result sheet after games were added, or null. */
    var summary by mutableStateOf<Pair<List<AddedGames.Game>, Int>?>(null)

    /** The manual editor (add or edit), or null. */
    var editing by mutableStateOf<EditRequest?>(null)

    /** Id of the entry currently being checked, or null. */
    var checking by mutableStateOf<String?>(null)

    /** The Steam entry whose art sheet is open, or null. */
    var steamArt by mutableStateOf<Library.SteamGame?>(null)

    /** The store entry whose art sheet is open, or null. */
    var storeArt by mutableStateOf<Library.SteamGame?>(null)

    /** The summary sheet parked while the editor is open, or null. */
    var behindEditor: Pair<List<AddedGames.Game>, Int>? = null
}

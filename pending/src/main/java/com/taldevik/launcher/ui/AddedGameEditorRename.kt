package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AddedGames
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda taking the new text value for the edited game; hands it to
 * [renameAddedGame] together with the captured panel state.
 */
class AddedGameEditorRename(
    private val scope: CoroutineScope,
    private val onDone: () -> Unit,
    private val app: Context,
    private val folder: String,
    private val game: AddedGames.Game,
    private val nameState: MutableState<String?>,
    private val versionState: MutableIntState,
) : (String) -> Unit {
    /**
     * Folder and game are fixed at construction, so a rename always targets the game this handler
     * was built for. The new name is passed last.
     */
    override fun invoke(name: String) =
        renameAddedGame(scope, onDone, app, folder, game, nameState, versionState, name)
}

package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGameEdits
import com.taldevik.launcher.frontend.AddedGames
import java.io.File

/**
 * Loads the edited game for [folder] into the editor's state: the game itself,
 * its ranked exe candidates (with the current exe put first when it is not
 * among them) and the art slot states.
 */
fun loadAddedGame(
    app: Context,
    folder: String,
    game: MutableState<AddedGames.Game?>,
    candidates: MutableState<List<File>>,
    slotStates: MutableState<List<AddedGameArt.SlotState>>,
) {
    // When no game exists for folder, game becomes null and candidates and slot states keep their
    // previous values.
    val g = AddedGameEdits.game(app, folder)
    game.value = g
    if (g != null) {
        val rankedList = g.exes
        // Entries are matched by path. Candidates [a, b] with exe c give [c, a, b]; with exe a,
        // [a, b] stays as is.
        candidates.value = if (rankedList.any { it.path == g.exe.path }) rankedList else listOf(g.exe) + rankedList
        slotStates.value = AddedGameArt.describe(app, g)
    }
}

/*
 * Turns a click on a SteamGridDb search result into one call to applySteamGridGame. The call
 * carries the captured Compose state holders for the art URL, preview, busy flag and error text,
 * plus the context and the slot being edited.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.SteamGridDb
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for a picked [SteamGridDb.Game] in the SteamGrid section;
 * [slot] is the art slot being edited.
 */
class AddedGameEditorSteamGridPick(
    private val scope: CoroutineScope,
    private val urlState: MutableState<String>,
    private val previewState: MutableState<AddedGameEditorPreview>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val app: Context,
    private val slot: AddedGameArt.Slot,
) : (SteamGridDb.Game) -> Unit {
    override fun invoke(game: SteamGridDb.Game) {
        // Every field is forwarded in constructor order, with the picked game added last. The
        // handler keeps no state of its own, so one instance can serve repeated clicks.
        applySteamGridGame(
            scope, urlState, previewState, busyState, errorState, app, slot, game
        )
    }
}

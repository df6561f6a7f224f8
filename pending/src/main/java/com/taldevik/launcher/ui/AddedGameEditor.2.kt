package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SteamGameArt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Art-only editor for a Steam library game. */
@Composable
fun SteamGameArtEditor(
    game: Library.SteamGame,
    onClose: () -> Unit,
    onChanged: () -> Unit,
) {
    // Rebuilt only when appId changes.
    val target = remember(game.appId) { ArtTarget.of(game) }
    ArtOnlyEditor(
        title = game.name,
        target = target,
        game = game,
        slotsFor = { ctx -> SteamGameArt.describe(ctx, game) },
        onClose = onClose,
        onChanged = onChanged,
        steamAppId = game.appId,
    )
}

/** Art-only editor for an added store game; the game is loaded from its folder off the main thread. */
@Composable
fun StoreGameArtEditor(
    folder: String,
    name: String,
    onClose: () -> Unit,
    onChanged: () -> Unit,
) {
    // The application context is what the IO load receives.
    val appCtx = LocalContext.current.applicationContext
    // Keyed on folder, so switching folders resets the game to null until the new load finishes.
    val gameState = remember(folder) { mutableStateOf<AddedGames.Game?>(null) }
    // Restarts when folder changes, cancelling any load still running for the previous folder.
    LaunchedEffect(folder) {
        gameState.value =
            withContext(Dispatchers.IO) { loadStoreGame(appCtx, folder) }
    }
    val game = gameState.value
    // Stays null while loading; slotsFor then yields an empty list.
    val target = remember(game?.appId) { game?.let { ArtTarget.of(it) } }
    ArtOnlyEditor(
        title = name,
        target = target,
        game = game,
        slotsFor = { ctx -> game?.let { AddedGameArt.describe(ctx, it) } ?: emptyList() },
        onClose = onClose,
        onChanged = onChanged,
    )
}

package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGames
import java.io.File

/** What the game editor shows before the game has loaded: its name, launch options and cover. */
class EditPreview(val name: String, val launchOptions: String, val cover: File?) {
    companion object {
        fun of(game: AddedGames.Game, cover: File?): EditPreview = EditPreview(game.name, game.launchOptions, cover)

        /** The listed game of [path] with its cover, read afresh (off the main thread); null when not listed. */
        fun fresh(context: Context, path: String): Pair<AddedGames.Game, File?>? =
            AddedGames.find(context, path)?.let { game ->
                game to AddedGameArt.describe(context, game).firstOrNull { it.slot == AddedGameArt.Slot.COVER }?.file
            }
    }
}

/**
 * Opens the game editor on the game of [folder]; [openTarget] names a field to open at once
 * ("exe" when the program was picked among look-alikes), [fromSummary] when it was opened from
 * the added-games summary, to which Back returns.
 */
class EditRequest(
    val folder: String,
    val preview: EditPreview,
    val openTarget: String? = null,
    val fromSummary: Boolean = false,
)

/*
 * Lets the art picker read and change art for three kinds of item through one set of functions:
 * added games, soundtrack collections and Steam games. Each factory captures its item in lambdas
 * that forward to that item's own art or edit helper. The picker only passes a Context and a slot,
 * so it never needs to know which kind of item it is editing.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGameEdits
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.LogoPosition
import com.taldevik.launcher.frontend.SoundtrackCollectionArt
import com.taldevik.launcher.frontend.SteamGameArt
import com.taldevik.launcher.frontend.SteamGridDb
import java.io.File

/**
 * What the art picker edits: per-slot art choices, set and reset, and the logo position.
 */
internal class ArtTarget(
    val name: String,
    val chosenRef: (Context, AddedGameArt.Slot) -> String,
    val choices: (Context, AddedGameArt.Slot) -> AddedGameArt.Choices,
    val set: (Context, AddedGameArt.Slot, AddedGameArt.Option) -> Boolean,
    val reset: (Context, AddedGameArt.Slot) -> Unit,
    val position: (Context) -> LogoPosition.Value?,
    val setPosition: (Context, LogoPosition.Value?) -> Boolean,
) {
    /**
     * Nothing is read when a target is built; every lambda waits until the picker calls it with a
     * Context. The collection factory ignores the slot on every call, and its choices always
     * report SteamGridDb.Status.OK.
     */
    companion object {
        /**
         * Edits for an added game are keyed by the path of its folder. The chosen ref is the
         * second half of the pair that AddedGameArt.chosenSource returns.
         */
        fun of(game: AddedGames.Game): ArtTarget = ArtTarget(
            name = game.name,
            chosenRef = { c, s -> AddedGameArt.chosenSource(c, game, s).second },
            choices = { c, s -> AddedGameArt.choices(c, game, s) },
            set = { c, s, opt -> AddedGameEdits.setArt(c, game.folder.path, s, opt) },
            reset = { c, s -> AddedGameEdits.resetArt(c, game.folder.path, s) },
            position = { c -> AddedGameEdits.logoPosition(c, game.folder.path) },
            setPosition = { c, p -> AddedGameEdits.setLogoPosition(c, game.folder.path, p) },
        )

        /** A soundtrack collection's art; it has no logo position. */
        fun ofCollection(id: Int, name: String, root: File? = null): ArtTarget = ArtTarget(
            name = name,
            chosenRef = { c, _ -> SoundtrackCollectionArt.source(c, id) },
            choices = { c, _ -> AddedGameArt.Choices(SoundtrackCollectionArt.options(c, id, root), SteamGridDb.Status.OK) },
            set = { c, _, opt -> SoundtrackCollectionArt.choose(c, id, opt) },
            reset = { c, _ -> SoundtrackCollectionArt.reset(c, id) },
            position = { _ -> null },
            setPosition = { _, _ -> false },
        )

        /**
         * The chosen source is looked up by appId alone. The choices, set, reset and position
         * calls take the whole game.
         */
        fun of(game: Library.SteamGame): ArtTarget = ArtTarget(
            name = game.name,
            chosenRef = { c, s -> SteamGameArt.chosenSource(c, game.appId, s).second },
            choices = { c, s -> SteamGameArt.choices(c, game, s) },
            set = { c, s, opt -> SteamGameArt.choose(c, game, s, opt) },
            reset = { c, s -> SteamGameArt.reset(c, game, s) },
            position = { c -> SteamGameArt.position(c, game) },
            setPosition = { c, p -> SteamGameArt.setPosition(c, game, p) },
        )
    }
}

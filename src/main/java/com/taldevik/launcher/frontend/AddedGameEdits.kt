package com.taldevik.launcher.frontend

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import java.util.zip.CRC32

/**
 * The user's edits of an added game, keyed by its folder path: name, executable, start-in
 * folder, launch options, art per slot and the logo's position.
 */
object AddedGameEdits {
    /** The folder holding the art chosen for the game of [folder]. */
    fun artDir(context: Context, folder: String): File {
        val crc = CRC32().apply { update(folder.toByteArray()) }.value
        return File(context.filesDir, "added-art/%08x".format(crc))
    }

    private fun logoFile(context: Context, folder: String) = File(artDir(context, folder), "logo-position.json")

    fun game(context: Context, folder: String): AddedGames.Game? = AddedGames.find(context, folder)

    /** Stores [name] as the game's name; "" goes back to the folder's own name. */
    fun setName(context: Context, folder: String, name: String) =
        SessionPrefs.setAddedGameName(context, folder, name)

    fun setLaunchOptions(context: Context, folder: String, options: String): AddedGames.Game? {
        AddedGames.setLaunchOptions(context, folder, options)
        return game(context, folder)
    }

    /** Stores where [game] starts; false when the guest cannot reach [path]. */
    fun save(context: Context, folder: String, path: String, game: AddedGames.Game): Boolean =
        AddedGames.setStartIn(context, folder, game, path)

    fun setExe(context: Context, folder: String, exe: File) = AddedGames.setExe(context, folder, exe)

    /** Makes [exe] the game's program; false when it is gone or the guest cannot reach it. */
    fun saveExe(context: Context, folder: String, exe: File): Boolean {
        if (!exe.isFile || AddedGames.guestPath(context, exe) == null) return false
        AddedGames.setExe(context, folder, exe)
        return true
    }

    /** Stores [option] as the art of [slot]; false when the image could not be stored. */
    fun setArt(context: Context, folder: String, slot: AddedGameArt.Slot, option: AddedGameArt.Option): Boolean {
        val dir = artDir(context, folder)
        val stored = AddedGameArt.storeNew(dir, slot, option) ?: return false
        AddedGameArt.dropOlder(dir, slot, stored)
        SessionPrefs.setAddedGameArtSource(context, folder, slot.name, "${option.group}|${option.full}")
        return true
    }

    fun resetArt(context: Context, folder: String, slot: AddedGameArt.Slot) {
        AddedGameArt.chosen(artDir(context, folder), slot)?.delete()
        SessionPrefs.setAddedGameArtSource(context, folder, slot.name, "")
    }

    fun logoPosition(context: Context, folder: String): LogoPosition.Value? =
        logoFile(context, folder).takeIf { it.isFile }?.let { runCatching { LogoPosition.parse(it.readText()) }.getOrNull() }

    /** Stores the logo's position; null goes back to the default. */
    fun setLogoPosition(context: Context, folder: String, value: LogoPosition.Value?): Boolean = runCatching {
        val file = logoFile(context, folder)
        if (value == null) {
            file.delete()
        } else {
            file.parentFile?.mkdirs()
            file.writeText(LogoPosition.toJson(value).toString())
        }
        true
    }.getOrDefault(false)
}

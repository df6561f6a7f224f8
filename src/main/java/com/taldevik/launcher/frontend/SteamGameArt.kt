/*
 * Keeps user-chosen art for Steam games as image files in the active account's grid folder, named
 * by appid and slot. A preference per appid and slot records the group and reference each choice
 * came from. describe and choices report what each slot shows and what can be picked. choose
 * stores a new image, replaces the slot's old files and records the source, and reset removes
 * both. The logo position lives in `<appid>.json`, merged with what the file already holds.
 * Without an account config folder, lookups come back empty or null and writes return false.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs
import org.json.JSONObject
import java.io.File

/**
 * Custom art of Steam games, kept where Steam keeps it: the account's `config/grid` folder
 * (`<appid>p` cover, `<appid>` wide, `<appid>_hero`, `<appid>_logo`, `<appid>_icon`, and the
 * logo position in `<appid>.json`).
 */
object SteamGameArt {
    private const val PREFS = "steam_game_art"
    /**
     * chosenFile takes the first existing file in this order, so a png wins over a jpg of the same
     * slot.
     */
    private val EXTS = listOf("png", "jpg", "jpeg", "webp")

    /**
     * Null when AddedGames.accountConfig finds no config folder for the active Steam root; every
     * file operation then falls back to empty, null or false.
     */
    private fun gridDir(context: Context): File? =
        AddedGames.accountConfig(SessionPrefs.activeSteamRoot(context))?.let { File(it, "grid") }

    /**
     * File name without extension, e.g. appid 440 gives "440p" for the cover and "440_hero" for
     * the background.
     */
    private fun base(appId: Int, slot: AddedGameArt.Slot): String = when (slot) {
        AddedGameArt.Slot.COVER -> "${appId}p"
        AddedGameArt.Slot.WIDE -> "$appId"
        AddedGameArt.Slot.BACKGROUND -> "${appId}_hero"
        AddedGameArt.Slot.LOGO -> "${appId}_logo"
        AddedGameArt.Slot.ICON -> "${appId}_icon"
    }

    /**
     * Only files that exist are returned, in EXTS order; choose and reset delete all of them so
     * that no older variant stays behind.
     */
    private fun files(context: Context, appId: Int, slot: AddedGameArt.Slot): List<File> {
        val dir = gridDir(context) ?: return emptyList()
        return EXTS.map { File(dir, base(appId, slot) + "." + it) }.filter { it.isFile }
    }

    /** The art chosen for [slot] of [appId]; null when Steam shows its own. */
    fun chosenFile(context: Context, appId: Int, slot: AddedGameArt.Slot): File? = files(context, appId, slot).firstOrNull()

    /**
     * Entries are keyed "appid:SLOT" and hold "group|full".
     */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Where the chosen art of [slot] came from: (group, full reference); ("", "") when none. */
    fun chosenSource(context: Context, appId: Int, slot: AddedGameArt.Slot): Pair<String, String> {
        // A source is reported only while a file exists, so an entry left without a file gives
        // ("", "").
        if (chosenFile(context, appId, slot) == null) return "" to ""
        val raw = prefs(context).getString("$appId:${slot.name}", "").orEmpty()
        // A file with no stored entry is reported as group "file" with no reference.
        if (raw.isEmpty()) return "file" to ""
        // "sgdb|u" gives ("sgdb", "u"); a value without '|' gives (value, "") because of
        // substringAfter's default.
        return raw.substringBefore('|') to raw.substringAfter('|', "")
    }

    private fun cacheRoot(context: Context) = File(SessionPrefs.activeSteamRoot(context), "appcache/librarycache")

    /**
     * The candidate file names for each slot, in order, handed to Library.steamCacheImage.
     */
    private fun steamCached(context: Context, appId: Int, slot: AddedGameArt.Slot): File? = Library.steamCacheImage(
        cacheRoot(context), appId,
        when (slot) {
            AddedGameArt.Slot.COVER -> listOf("library_600x900.jpg", "library_capsule.jpg")
            AddedGameArt.Slot.WIDE -> listOf("header.jpg")
            AddedGameArt.Slot.BACKGROUND -> listOf("library_hero.jpg")
            AddedGameArt.Slot.LOGO -> Library.STEAM_LOGOS
            AddedGameArt.Slot.ICON -> listOf("icon.jpg")
        },
    )

    /** What each slot of [game] shows: the chosen art, else Steam's own. */
    fun describe(context: Context, game: Library.SteamGame): List<AddedGameArt.SlotState> =
        AddedGameArt.Slot.entries.map { slot ->
            val mine = chosenFile(context, game.appId, slot)
            // A chosen file wins; the flag is true only here, where such a file exists.
            if (mine != null) {
                AddedGameArt.SlotState(slot, mine, chosenSource(context, game.appId, slot).first.ifEmpty { "file" }, true)
            } else {
                // Falls back to Steam's cached image with group "steam", or to a null file with an
                // empty group when there is none.
                val steam = steamCached(context, game.appId, slot)
                AddedGameArt.SlotState(slot, steam, if (steam != null) "steam" else "", false)
            }
        }

    /** The images offered for [slot]: Steam's own art and the game's SteamGridDB art. */
    fun choices(context: Context, game: Library.SteamGame, slot: AddedGameArt.Slot): AddedGameArt.Choices {
        // Steam's option always comes first: the cached file's path as both references, else the
        // URL from AddedGameArt.steamUrl.
        val options = ArrayList<AddedGameArt.Option>()
        steamCached(context, game.appId, slot)?.let { options += AddedGameArt.Option("steam", it.path, it.path) }
            ?: options.add(AddedGameArt.Option("steam", AddedGameArt.steamUrl(game.appId, slot)))
        val key = SteamGridDb.key(context)
        if (key.isEmpty()) return AddedGameArt.Choices(options, SteamGridDb.Status.NO_KEY)
        // Any failure of the lookup, network or HTTP, is turned into NO_GAME, so Steam's option is
        // still returned.
        val id = runCatching { SteamGridDb.exactGameId(key, game.appId, game.name) }.getOrNull()
            ?: return AddedGameArt.Choices(options, SteamGridDb.Status.NO_GAME)
        val images = AddedGameArt.gameImages(context, id, slot)
        options += images.items
        return AddedGameArt.Choices(options, images.status)
    }

    /** Makes [option] the art of [slot]; false when it could not be stored. */
    fun choose(context: Context, game: Library.SteamGame, slot: AddedGameArt.Slot, option: AddedGameArt.Option): Boolean {
        // The new image is stored before the old files are deleted, so a failed store leaves the
        // current art in place.
        val dir = gridDir(context) ?: return false
        val stored = AddedGameArt.storeNew(dir, slot, option) ?: return false
        // "x.JPEG" becomes extension "jpg", so appid 440's cover lands as "440p.jpg".
        val ext = stored.extension.lowercase().let { if (it == "jpeg") "jpg" else it }
        files(context, game.appId, slot).forEach { it.delete() }
        val target = File(dir, base(game.appId, slot) + "." + ext)
        // The old files are already gone at this point, so on failure the slot falls back to
        // Steam's art.
        if (!stored.renameTo(target)) {
            stored.delete()
            return false
        }
        // The source is recorded only after the rename succeeded.
        prefs(context).edit().putString("${game.appId}:${slot.name}", "${option.group}|${option.full}").apply()
        return true
    }

    fun reset(context: Context, game: Library.SteamGame, slot: AddedGameArt.Slot) {
        files(context, game.appId, slot).forEach { it.delete() }
        prefs(context).edit().remove("${game.appId}:${slot.name}").apply()
    }

    private fun positionFile(context: Context, appId: Int): File? = gridDir(context)?.let { File(it, "$appId.json") }

    fun position(context: Context, game: Library.SteamGame): LogoPosition.Value? =
        positionFile(context, game.appId)?.takeIf { it.isFile }?.let { runCatching { LogoPosition.parse(it.readText()) }.getOrNull() }

    /** Stores the logo's position in Steam's file; null removes it. */
    fun setPosition(context: Context, game: Library.SteamGame, value: LogoPosition.Value?): Boolean {
        val file = positionFile(context, game.appId) ?: return false
        return runCatching {
            // The existing JSON is kept so that its other keys survive; an unreadable file makes
            // the whole call return false.
            val existing = file.takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
            if (value == null) {
                val rest = LogoPosition.without(existing)
                // When LogoPosition.without leaves nothing, the file is deleted; otherwise the
                // remainder is written back.
                if (rest == null) file.delete() else file.writeText(rest.toString())
            } else {
                // The grid folder may not exist yet on a first write.
                file.parentFile?.mkdirs()
                file.writeText(LogoPosition.toJson(value, existing).toString())
            }
            true
        }.getOrDefault(false)
    }
}

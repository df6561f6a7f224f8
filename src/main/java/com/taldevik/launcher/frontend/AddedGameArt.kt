package com.taldevik.launcher.frontend

import java.io.File
import android.content.Context
import com.taldevik.launcher.session.SessionPrefs

/**
 * Art of the games in the library, per slot: the image the user chose (stored in the entry's
 * art folder as `<slot>-<time>.<ext>`), else what the game's folder, its Steam app or
 * SteamGridDB offer.
 */
object AddedGameArt {
    /** The art slots of a game; [file] is the stored file's base name. */
    enum class Slot(val file: String) {
        COVER("p"),
        WIDE("header"),
        BACKGROUND("hero"),
        LOGO("logo"),
        ICON("icon"),
    }

    /**
     * An image offered for a slot. [group] is where it comes from ("folder", "exe", "steam",
     * "sgdb", "file"), [full] the image itself (a path or a URL), [thumb] its preview.
     */
    data class Option(val group: String, val full: String, val thumb: String = full)

    /** What a slot shows: [file] (null when nothing), where it came from, and whether the user
     *  chose it. */
    data class SlotState(val slot: Slot, val file: File?, val source: String, val chosen: Boolean)

    /** The options offered for a slot, and how the SteamGridDB lookup went. */
    class Choices(val options: List<Option>, val sgdb: SteamGridDb.Status)

    private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif")

    private fun stored(dir: File, slot: Slot): List<File> =
        dir.listFiles { f ->
            f.isFile && f.name.startsWith(slot.file + "-") && f.extension.lowercase() in IMAGE_EXT
        }?.sortedByDescending { it.name.substringAfter('-').substringBefore('.').toLongOrNull() ?: 0L }
            .orEmpty()

    /** The image chosen for [slot] in the art folder [dir]; null when none. */
    fun chosen(dir: File, slot: Slot): File? = stored(dir, slot).firstOrNull()

    /**
     * Stores [option]'s image in [dir] for [slot], next to the ones chosen before: copied from a
     * file, fetched from a URL. Null when it could not be stored.
     */
    fun storeNew(dir: File, slot: Slot, option: Option): File? {
        val src = option.full
        val ext = src.substringAfterLast('/').substringAfterLast('.', "").substringBefore('?').lowercase()
            .takeIf { it in IMAGE_EXT } ?: "png"
        if (!dir.isDirectory && !dir.mkdirs()) return null
        val target = File(dir, "${slot.file}-${System.currentTimeMillis()}.$ext")
        val ok = runCatching {
            if (src.startsWith("http://") || src.startsWith("https://")) {
                SteamGridDb.fetch(src, target)
            } else {
                File(src).takeIf { it.isFile }?.copyTo(target, overwrite = true) != null
            }
        }.getOrDefault(false)
        if (!ok) {
            target.delete()
            return null
        }
        return target
    }

    /** Drops the images stored for [slot] in [dir] except [keep]. */
    fun dropOlder(dir: File, slot: Slot, keep: File) {
        stored(dir, slot).filter { it != keep }.forEach { it.delete() }
    }

    /** A lookup's results and how it went. */
    class Found<T>(val items: List<T>, val status: SteamGridDb.Status)

    /** Image names in a game's folder that stand for a slot. */
    private val FOLDER_NAMES: Map<Slot, List<String>> = mapOf(
        Slot.COVER to listOf("cover", "poster", "folder", "boxart", "grid", "p"),
        Slot.WIDE to listOf("header", "banner", "wide", "capsule"),
        Slot.BACKGROUND to listOf("hero", "background", "fanart", "backdrop"),
        Slot.LOGO to listOf("logo", "clearlogo"),
        Slot.ICON to listOf("icon"),
    )

    /** The image files at the top of [folder], by name. */
    fun folderImages(folder: File): List<File> =
        folder.listFiles { f -> f.isFile && f.extension.lowercase() in IMAGE_EXT }
            ?.sortedWith(AddedGameArtFolderImagesComparator()).orEmpty()

    private fun folderImage(folder: File, slot: Slot): File? {
        val images = folderImages(folder)
        return FOLDER_NAMES.getValue(slot).firstNotNullOfOrNull { n ->
            images.firstOrNull { it.nameWithoutExtension.equals(n, ignoreCase = true) }
        }
    }

    /** Where the art of [slot] came from: (group, full reference); ("", "") when not chosen. */
    fun chosenSource(context: Context, game: AddedGames.Game, slot: Slot): Pair<String, String> {
        val raw = SessionPrefs.addedGameArtSource(context, game.folder.path, slot.name)
        if (raw.isEmpty() || chosen(AddedGameEdits.artDir(context, game.folder.path), slot) == null) return "" to ""
        return raw.substringBefore('|') to raw.substringAfter('|', "")
    }

    /** What each slot of [game] shows: the chosen image, else an image in its folder. */
    fun describe(context: Context, game: AddedGames.Game): List<SlotState> {
        val dir = AddedGameEdits.artDir(context, game.folder.path)
        return Slot.entries.map { slot ->
            val mine = chosen(dir, slot)
            if (mine != null) {
                SlotState(slot, mine, chosenSource(context, game, slot).first.ifEmpty { "file" }, true)
            } else {
                val found = folderImage(game.folder, slot)
                SlotState(slot, found, if (found != null) "folder" else "", false)
            }
        }
    }

    fun slots(context: Context, game: AddedGames.Game): List<SlotState> = describe(context, game)

    /** Steam's own art for a Steam app, by slot. */
    fun steamUrl(appId: Int, slot: Slot): String {
        val file = when (slot) {
            Slot.COVER -> "library_600x900_2x.jpg"
            Slot.WIDE -> "header.jpg"
            Slot.BACKGROUND -> "library_hero.jpg"
            Slot.LOGO -> "logo.png"
            Slot.ICON -> "capsule_231x87.jpg"
        }
        return "$STEAM_CDN/$appId/$file"
    }

    /** Base of Steam's public art (store web server). */
    @Volatile
    var STEAM_CDN: String = "https://cdn.cloudflare.steamstatic.com/steam/apps"

    /**
     * Saves Steam's portrait and wide art of [steamAppId] into [dir] (`p.jpg`, `header.jpg`);
     * true when the portrait was saved.
     */
    fun download(steamAppId: String, dir: File): Boolean {
        val id = steamAppId.toIntOrNull() ?: return false
        val cover = SteamGridDb.fetch("$STEAM_CDN/$id/library_600x900_2x.jpg", File(dir, "p.jpg")) ||
            SteamGridDb.fetch("$STEAM_CDN/$id/library_600x900.jpg", File(dir, "p.jpg"))
        runCatching { SteamGridDb.fetch(steamUrl(id, Slot.WIDE), File(dir, "header.jpg")) }
        return cover
    }

    /** How well [name] matches [query]: 3 same title, 2 one holds the other, 1 a shared word, 0 none. */
    fun nameMatch(query: String, name: String): Int {
        val q = query.lowercase().filter(Char::isLetterOrDigit)
        val n = name.lowercase().filter(Char::isLetterOrDigit)
        if (q.isEmpty() || n.isEmpty()) return 0
        if (q == n) return 3
        if (q.contains(n) || n.contains(q)) return 2
        val words = query.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length > 2 }.toSet()
        return if (name.lowercase().split(Regex("[^a-z0-9]+")).any { it in words }) 1 else 0
    }

    /** SteamGridDB games matching [query] (blocking). */
    fun searchGames(context: Context, query: String): Found<SteamGridDb.Game> =
        kotlinx.coroutines.runBlocking { SteamGridDb.searchGames(context, query) }.let { Found(it.games, it.status) }

    /** SteamGridDB art of game [id] for [slot] (blocking). */
    fun gameImages(context: Context, id: Int, slot: Slot): Found<Option> =
        kotlinx.coroutines.runBlocking { SteamGridDb.images(context, SteamGridDb.Game(id, ""), slot) }
            .let { Found(it.options, it.status) }

    /**
     * The images offered for [slot] of [game]: its folder's images, Steam's art when it is a
     * Steam app, and the art of the SteamGridDB game named like it.
     */
    fun choices(context: Context, game: AddedGames.Game, slot: Slot): Choices {
        val options = ArrayList<Option>()
        folderImages(game.folder).forEach { options += Option("folder", it.path, it.path) }
        game.steamAppId?.let { options += Option("steam", steamUrl(it, slot)) }
        val key = SteamGridDb.key(context)
        if (key.isEmpty()) return Choices(options, SteamGridDb.Status.NO_KEY)
        val search = searchGames(context, game.name)
        if (search.status != SteamGridDb.Status.OK) return Choices(options, search.status)
        val match = search.items.maxByOrNull { nameMatch(game.name, it.name) }
            ?.takeIf { nameMatch(game.name, it.name) >= 2 }
            ?: return Choices(options, SteamGridDb.Status.NO_GAME)
        val images = gameImages(context, match.id, slot)
        options += images.items
        return Choices(options, images.status)
    }
}

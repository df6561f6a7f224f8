package com.taldevik.launcher.frontend

import com.taldevik.launcher.stores.Store
import java.io.File

/**
 * A request naming one of the catalogue's entries: by id, by title within a source, or by a file inside its directory.
 */
class GameRequest(
    val id: String? = null,
    /** The entry's source: "steam", "added" or a store id. */
    val source: String = "steam",
    val title: String? = null,
    /** A file inside the game's directory, pinning the owning entry. */
    val program: File? = null
) {
    companion object {
        private const val CUSTOM_EXTENSION = "pcgame"

        private const val CUSTOM_GAME = "CUSTOM_GAME"

        val PROGRAMS = setOf("exe", "bat")

        /** Header lines of a Daijishou player template, matched case-insensitively. */
        private val DAIJISHOU = setOf("# Daijishou Player Template", "# DST")

        private val daijishouId = Regex("""(?i)\[steamappid]\s*([0-9]+)""")

        /**
         * The id must start with 1-9 and have at most 20 digits, and validId still checks it
         * afterwards.
         */
        private val steamLink = Regex("""steam://rungameid/([1-9][0-9]{0,19})""")

        /** Shortcut file extensions: every store id plus "pcgame" for games the user added. */
        val extensions: Set<String> = Store.entries.map { it.id }.toSet() + CUSTOM_EXTENSION

        /** The extension a game is written with: its store's id, or "steam" otherwise. */
        fun extension(game: Library.SteamGame): String = Store.byId(game.source)?.id ?: "steam"

        /** The source a name stands for: Steam, a custom game, or a store by its enum name. */
        fun sourceNamed(value: String): String? = when {
            value.equals("steam", ignoreCase = true) -> "steam"
            value.equals(CUSTOM_GAME, ignoreCase = true) -> "added"
            else -> Store.entries.find { it.name.equals(value, ignoreCase = true) }?.id
        }

        /** The source a file extension denotes; anything unknown falls back to Steam. */
        fun sourceOf(extension: String): String {
            val ext = extension.lowercase()
            if (ext == CUSTOM_EXTENSION) return "added"
            return Store.byId(ext)?.id ?: "steam"
        }

        /** The id named by a bare id, a launch link, or a steam://rungameid link. */
        fun link(text: String): String? {
            text.takeIf(GameLaunchLink::validId)?.let { return it }
            GameLaunchLink.parse(text)?.let { return it }
            val id = steamLink.matchEntire(text)?.groupValues?.get(1) ?: return null
            return id.takeIf(GameLaunchLink::validId)
        }

        /** The id a shortcut file names: a link, a Daijishou template's Steam appid, or the URL of an internet shortcut. */
        fun parse(text: String): String? {
            // The whole trimmed text is tried as a link before it is read line by line.
            link(text.trim())?.let { return it }
            val lines = text.lines().map(String::trim).filter(String::isNotEmpty)
            val first = lines.firstOrNull() ?: return null
            if (DAIJISHOU.any { first.equals(it, ignoreCase = true) }) {
                // Each trimmed line must be exactly the tag and its digits: "[SteamAppId] 440"
                // gives "440".
                return lines.firstNotNullOfOrNull { daijishouId.matchEntire(it)?.groupValues?.get(1) }
                    ?.takeIf(GameLaunchLink::validId)
            }
            if (first.equals("[InternetShortcut]", ignoreCase = true)) {
                val url = lines.find { it.startsWith("URL=", ignoreCase = true) } ?: return null
                val value = url.substring("URL=".length).trim()
                // A URL that is itself a bare id is refused, and only a link form is read from it.
                return if (GameLaunchLink.validId(value)) null else link(value)
            }
            return null
        }

        /** The lowercased letters and digits of a name, for comparing titles. */
        internal fun titleKey(name: String): String =
            name.lowercase().filter(Char::isLetterOrDigit)

        /**
         * The appended separator keeps "/g/Foo" from owning "/g/FooBar/x.exe". Trimming first
         * avoids a doubled separator when dir already ends with one.
         */
        private fun inside(path: String, dir: String): Boolean =
            path.startsWith(dir.trimEnd(File.separatorChar) + File.separator)
    }

    /** The entry this request names, or null when the catalogue does not hold it. A file pins its owner; otherwise by id, then by store id, then, if allowed, by the first entry of the source with the same title. */
    fun find(games: List<Library.SteamGame>, byTitle: Boolean = true): Library.SteamGame? {
        program?.let { return owner(games, it) }
        val named = id?.let { wanted -> games.find { it.gameIdString == wanted } }
        // For Steam, the id match ignores the source, and neither store id nor title is tried.
        if (source == "steam") {
            // For Steam the id may also be the appid.
            return named ?: games.find { it.appId > 0 && it.appId.toString() == id }
        }
        // An id match counts only within the requested source. Otherwise the id is retried as a
        // store id.
        if (named != null && named.source == source) return named
        if (id != null) games.find { it.source == source && it.storeId == id }?.let { return it }
        if (!byTitle) return null
        // An empty key, as from "!!!", returns null rather than matching every name without
        // letters or digits.
        val key = titleKey(title ?: return null).ifEmpty { return null }
        return games.find { it.source == source && titleKey(it.name) == key }
    }

    /** The catalogue entry whose directory contains the file; the deepest directory wins. Absolute paths are compared first, canonical ones as a fallback. */
    private fun owner(games: List<Library.SteamGame>, program: File): Library.SteamGame? {
        val path = program.absolutePath
        val canonical = runCatching { program.canonicalPath }.getOrNull()
        return games.mapNotNull { game ->
            val dir = game.gameFiles ?: return@mapNotNull null
            val raw = dir.absolutePath.takeIf { inside(path, it) }
                ?: runCatching {
                    dir.canonicalPath
                }.getOrNull()?.takeIf { canonical != null && inside(canonical, it) }
                ?: return@mapNotNull null
            // Path length picks the deepest match. For /g/A/B/x.exe, both /g/A and /g/A/B contain
            // it, and /g/A/B wins.
            game to raw.length
        }.maxByOrNull { it.second }?.first
    }
}

package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.frontend.Library
import java.io.File

/** A Windows game's save folders inside its Wine prefix, found by the game's name. */
object GameSaves {
    /** A folder holding saves: where it is, what it's called in the list and how big it is. */
    class SaveDir(val dir: File, val label: String, val files: Int, val bytes: Long, val modified: Long)

    /** How an export lays the saves out: as they sit in the prefix, or one folder per save folder. */
    enum class Layout { PREFIX, FLAT }

    private val USER_ROOTS = listOf(
        "Documents", "Documents/My Games", "Saved Games",
        "AppData/Roaming", "AppData/Local", "AppData/LocalLow",
    )

    private fun norm(name: String) = name.lowercase().filter { it.isLetterOrDigit() }

    /** The save folders of [game] in the prefix [prefix] (its `pfx` or the prefix itself). */
    fun saves(context: Context, prefix: File, game: Library.SteamGame): List<SaveDir> {
        val key = norm(game.name)
        if (key.length < 3) return emptyList()
        val pfx = File(prefix, "pfx").takeIf { it.isDirectory } ?: prefix
        val users = File(pfx, "drive_c/users").listFiles()?.filter { it.isDirectory && it.name != "Public" }.orEmpty()
        val found = LinkedHashMap<String, File>()
        for (user in users) for (rootName in USER_ROOTS) {
            val root = File(user, rootName)
            root.listFiles()?.filter { it.isDirectory }?.forEach { dir ->
                val n = norm(dir.name)
                if (n.length >= 3 && (n == key || key.startsWith(n) || n.startsWith(key))) {
                    found[dir.canonicalPath] = dir
                } else {
                    // Publisher folders: <publisher>/<game>.
                    dir.listFiles()?.filter { it.isDirectory && norm(it.name).let { c -> c.length >= 3 && (c == key || key.startsWith(c) || c.startsWith(key)) } }
                        ?.forEach { found[it.canonicalPath] = it }
                }
            }
        }
        return found.values.map { dir ->
            val files = dir.walkTopDown().filter { it.isFile }.toList()
            SaveDir(
                dir,
                dir.path.substringAfter("drive_c/users/").substringAfter('/'),
                files.size,
                files.sumOf { it.length() },
                files.maxOfOrNull { it.lastModified() } ?: dir.lastModified(),
            )
        }.sortedByDescending { it.modified }
    }
}

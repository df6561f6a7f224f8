package com.taldevik.launcher.stores.ea

import java.io.File

/**
 * Path helpers for EA manifests and saved-game rules.
 */
object EaPaths {
    private val KEY = Regex("")

    /** The three parts of a registry-style path reference. */
    class Registered(val key: String, val value: String, val rest: String)

    /** Splits a registry-style reference into key, value and the rest, or null when it isn't one. */
    fun registered(path: String): Registered? {
        val match = KEY.find(path.trim()) ?: return null
        val whole = match.groupValues[1]
        val split = whole.lastIndexOf('\\')
        if (split <= 0) return null
        return Registered(whole.substring(0, split), whole.substring(split + 1), match.groupValues[2])
    }

    /**
     * Reduces a manifest or rules path to its install-relative part: the rest after a registry
     * reference, otherwise the path with the `{installLocation}` marker removed.
     */
    fun relative(path: String): String {
        val rest = registered(path)?.rest ?: path.replace("{installLocation}", "", ignoreCase = true)
        return rest.replace('\\', '/').trimStart('/').split('/').filter { it.isNotEmpty() && it != "." }.joinToString("/")
    }

    /**
     * Walks [folder] for [relative], resolving each segment on disk: an exact name first, then one
     * that differs only by case. The file must exist.
     */
    fun find(folder: File, relative: String): File? {
        var current = folder
        for (segment in relative.replace('\\', '/').split('/').filter { it.isNotEmpty() }) {
            val children = current.listFiles() ?: return null
            current = children.firstOrNull { it.name == segment }
                ?: children.firstOrNull { it.name.equals(segment, ignoreCase = true) }
                ?: return null
        }
        return current.takeIf { it.exists() && it != folder }
    }

    /**
     * [relative] as it is spelled on disk under [folder], with `/` separators, or null when it
     * can't be found there.
     */
    fun relativeOnDisk(folder: File, relative: String): String? {
        val file = find(folder, relative) ?: return null
        return file.relativeTo(folder).path.replace(File.separatorChar, '/')
    }

    /**
     * Splits a Windows-style argument string on whitespace outside double quotes. The quotes are
     * dropped, and an empty quoted argument is still kept.
     */
    fun splitArgs(text: String): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        var open = false
        for (char in text) {
            when {
                char == '"' -> { open = !open; quoted = true }
                char.isWhitespace() && !open -> {
                    if (quoted || current.isNotEmpty()) result += current.toString()
                    current.setLength(0)
                    quoted = false
                }
                else -> current.append(char)
            }
        }
        if (quoted || current.isNotEmpty()) result += current.toString()
        return result
    }
}

/*
 * Reads Steam's recorded playtime and last-played value for one app from the account's
 * localconfig.vdf. The file-based overload resolves the account folder, reads the text, and hands
 * it to the text overload. The text overload uses the brace scanner to find every "apps" block,
 * then the first block keyed by the app id directly inside one of them, and pulls two numbers out
 * with regexes. A missing folder, an unreadable file or an absent app yields null; a missing or
 * unparsable number inside a found app yields 0.
 */
package com.taldevik.launcher.session

import com.taldevik.launcher.frontend.AddedGames
import java.io.File

/** Reads Steam's own per-account stats from the Steam data tree. */
object SteamLocalConfig {
    /**
     * Both values are the raw numbers from the file, with 0 standing for a key that was missing or
     * not a valid Long.
     */
    class AppStats(val playtimeMinutes: Long, val lastPlayed: Long)

    /**
     * Each pattern captures only an all-digit quoted value; one too large for a Long fails
     * toLongOrNull and falls back to 0.
     */
    private val PLAYTIME = Regex("\"Playtime\"\\s*\"(\\d+)\"")
    private val LAST_PLAYED = Regex("\"LastPlayed\"\\s*\"(\\d+)\"")

    /** Steam's view of `appId` from `<account>/localconfig.vdf`, or null if absent. */
    fun appStats(steamRoot: File, appId: Int): AppStats? {
        val account = AddedGames.accountConfig(steamRoot) ?: return null
        /**
         * Any exception while reading, such as a missing file, becomes null instead of
         * propagating.
         */
        val text = runCatching {
            File(account, "localconfig.vdf").readText()
        }.getOrNull() ?: return null

        return appStats(text, appId)
    }

    internal fun appStats(text: String, appId: Int): AppStats? {
        // For example, `"apps" { "440" { "Playtime" "95" } }` yields the "apps" body, then the
        // top-level "440" body within it, so Playtime is 95 and LastPlayed falls back to 0.
        val stats = blocks(text, "apps")
            .firstNotNullOfOrNull { app -> blocks(app, appId.toString(), depth = true).firstOrNull() }
            ?: return null
        // find returns the first match anywhere in the app block, including inside nested
        // sub-blocks.
        val playtime = PLAYTIME.find(stats)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val lastPlayed = LAST_PLAYED.find(stats)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        return AppStats(playtime, lastPlayed)
    }

    // A tiny brace-depth scanner over Steam's VDF text. `//` line comments are skipped.
    private fun blocks(text: String, key: String, depth: Boolean = false): List<String> {
        val quoted = "\"$key\""
        val blocks = mutableListOf<String>()
        var inAnyBlock = 0
        var index = 0
        while (index < text.length) {
            when (text[index]) {
                '"' -> {
                    val close = text.indexOf('"', startIndex = index + 1).takeIf { it > 0 } ?: break
                    // With depth set, only keys at brace level 0 of the given text match; the
                    // close check makes the quoted token equal the key exactly, so "4400" does not
                    // match "440".
                    if ((!depth || inAnyBlock == 0) &&
                        text.regionMatches(index, quoted, 0, quoted.length) && close == index + quoted.length - 1
                    ) {
                        // Only a key followed by `{` counts, so a key with a plain string value is
                        // skipped.
                        val open = indexOfFirst(text, close + 1) { !it.isWhitespace() }
                            .takeIf { it >= 0 && text[it] == '{' } ?: -1
                        if (open >= 0) {
                            val end = matching(text, open)
                            if (end > open) {
                                blocks += text.substring(open + 1, end)
                            }
                        }
                    }
                    // Jumping to the closing quote keeps braces and slashes inside strings from
                    // being counted, and scanning continues into a matched block, so nested blocks
                    // with the same key are also collected.
                    index = close
                }
                '{' -> inAnyBlock += 1
                '}' -> inAnyBlock -= 1
                '/' -> {
                    if (text.startsWith("//", index)) {
                        val eol = text.indexOf('\n', startIndex = index).takeIf { it > 0 } ?: text.length
                        index = eol
                    }
                }
            }
            index++
        }
        return blocks
    }

    /**
     * Returns the index of the `}` that closes the `{` at open, skipping quoted text, or -1 if a
     * quote or brace is left unclosed.
     */
    private fun matching(text: String, open: Int): Int {
        var depth = 0
        var index = open
        while (index < text.length) {
            when (text[index]) {
                '"' -> {
                    val close = text.indexOf('"', startIndex = index + 1).takeIf { it > 0 } ?: return -1
                    index = close
                }
                '{' -> depth += 1
                '}' -> {
                    depth -= 1
                    if (depth == 0) return index
                }
            }
            index++
        }
        return -1
    }

    private inline fun indexOfFirst(text: String, start: Int, predicate: (Char) -> Boolean): Int {
        for (index in start until text.length) {
            if (predicate(text[index])) return index
        }
        return -1
    }
}

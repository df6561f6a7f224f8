package com.taldevik.launcher.session

import java.io.File
import org.json.JSONObject

/**
 * The question whether to import Steam games now or later. The question is read
 * from a file in the cache folder under [root][read], and the answer is written
 * back there as a file.
 */
object SteamImportPrompt {

    /** The pending question: its [token] and the names of the games it's about. */
    data class Ask(val token: String, val games: List<String>)

    private fun folder(root: File) = File(root, "root/.cache/taldevik")

    /** The pending question, or null when there's none or it can't be read. */
    fun read(root: File): Ask? {
        val json = runCatching { File(folder(root), "steam-import.json").readText() }.getOrNull()
            ?: return null
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return null
        /**
         * A missing or empty token means there is no question.
         */
        val token = obj.optString("token").ifEmpty { return null }
        val names = obj.optJSONArray("games")
        /**
         * A missing "games" array gives an empty list. Blank names are dropped.
         */
        val games = if (names == null) emptyList()
            else (0 until names.length()).map { names.optString(it) }.filter(String::isNotBlank)
        return Ask(token, games)
    }

    /** Answers [token] with now or later. False when the answer couldn't be
     *  written. */
    fun answer(root: File, token: String, now: Boolean): Boolean = runCatching {
        // The mkdirs result is ignored. If the folder can't be made, writeText throws and the call
        // returns false.
        val dir = folder(root).also { it.mkdirs() }
        // Written to a temporary file first, then renamed into place.
        val tmpFile = File(dir, "steam-import.answer.tmp")
        tmpFile.writeText(
            org.json.JSONObject()
                .put("token", token)
                .put("choice", if (now) "now" else "later")
                .toString(),
        )
        // The rename result is the return value, so a failed rename also reports false.
        tmpFile.renameTo(File(dir, "steam-import.answer"))
    }.getOrDefault(false)
}

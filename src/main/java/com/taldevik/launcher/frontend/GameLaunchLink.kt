package com.taldevik.launcher.frontend

/**
 * The link a pinned shortcut or another app opens to start a game from the front end:
 * `taldevik://game/<id>`, where the id is the game's unsigned launch id.
 */
object GameLaunchLink {
    private const val PREFIX = "taldevik://game/"

    private val ID = Regex("[1-9][0-9]{0,19}")

    fun uri(gameId: String): String = PREFIX + gameId

    /** The id a link names; null when [text] is not a launch link with a valid id. */
    fun parse(text: String): String? {
        val t = text.trim()
        if (!t.startsWith(PREFIX, ignoreCase = true)) return null
        return t.substring(PREFIX.length).trimEnd('/').takeIf(::validId)
    }

    /** A launch id: digits without a leading zero that fit in 64 unsigned bits. */
    fun validId(id: String): Boolean = ID.matches(id) && id.toULongOrNull() != null
}

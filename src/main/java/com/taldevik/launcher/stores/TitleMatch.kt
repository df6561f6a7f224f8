package com.taldevik.launcher.stores

object TitleMatch {
    /** Symbols that vary between catalogs — dropped entirely so "Project Zomboid®" == "Project Zomboid". */
    private val MARKS = Regex("[™®©]")
    /** Edition markers store records append to the base title ("Game: Game of the Year Edition", "…Gold Edition"). */
    private val EDITION = Regex(
        """(?i)[\s:\-–—]*\b(?:(?:complete|definitive|legendary|deluxe|ultimate|enhanced|gold|premium|standard|special|anniversary|collector'?s|digital deluxe|game of the year|goty)\s+edition|goty|director'?s cut)\b""",
    )
    /** Subtitle seps — in a record title, the part before one is often the base name alone. */
    private val SUBTITLE = Regex("""\s*[:–—]\s*|\s+-\s+|\s*\(""")

    fun normalize(s: String): String = s.lowercase()
        .replace(MARKS, "")
        .replace("&", "and")
        .replace(Regex("[^\\p{L}\\p{N}]"), "")

    /** Drop known edition markers so base and edition records compare on the game, not the suffix. */
    fun stripEdition(s: String): String = s.replace(EDITION, " ").trim().ifEmpty { s }

    /**
     * The store search term: registered marks dropped, edition markers stripped, and
     * subtitle separators and brackets turned into spaces.
     */
    fun searchTerm(title: String): String = stripEdition(title.replace(MARKS, ""))
        .replace(Regex("""\s+[-–—]\s+|[:–—()\[\]]"""), " ")
        .replace(Regex("\\s+"), " ").trim()

    /**
     * Match confidence of [want] (our title) to [got] (candidate): 3 = exact, 2 = equal
     * after edition-stripping or either orientation (we name a base, or list the edition —
     * that's what was purchased either way), 1 = one edition-stripped title is the pre-colon
     * base of the other ("The Witcher 3: …" ⊃ "The Witcher 3"); 0 = unrelated.
     */
    fun score(want: String, got: String): Int {
        val w = normalize(want)
        val g = normalize(got)
        // A title made only of symbols normalizes to empty; without this check, two such titles
        // would score 3.
        if (w.isEmpty() || g.isEmpty()) return 0
        if (w == g) return 3
        val ws = normalize(stripEdition(want))
        val gs = normalize(stripEdition(got))
        // Example: "Game" vs "Game: Game of the Year Edition" both strip to "game", so the score
        // is 2.
        if (ws == gs || ws == g || w == gs) return 2
        // Example: "The Witcher 3" against "The Witcher 3: Wild Hunt" scores 1, because
        // "thewitcher3" is the head before the colon.
        if (ws in heads(got) || gs in heads(want)) return 1
        return 0
    }

    /** The base names a title's subtitle seps introduce — "A: B" → {"a"}, "A" → {}. */
    private fun heads(title: String): Set<String> = SUBTITLE.findAll(title)
        .map { normalize(title.substring(0, it.range.first)) }
        .filter { it.isNotEmpty() }
        .toSet()

    /**
     * The candidate matching [want] the best, across all of [names] per candidate (a
     * candidate can be relevant while its display title scores 0); first strictly-best
     * wins. Null when nothing named scores above 0.
     */
    fun <T> pick(want: String, items: List<T>, names: (T) -> List<String>): T? {
        var best: T? = null
        var bestScore = 0
        for (item in items) {
            // Blank names are skipped and the rest are trimmed; an item with no usable name scores
            // 0.
            val score = names(item).filter { it.isNotBlank() }.maxOfOrNull { score(want, it.trim()) } ?: 0
            // Strictly greater, so on a tie the earlier item stays, and an item scoring 0 is never
            // picked.
            if (score > bestScore) {
                best = item
                bestScore = score
            }
        }
        return best
    }
}

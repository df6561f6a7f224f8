package com.taldevik.launcher.frontend

/**
 * Track-list ordering and search.
 */
object SoundtrackTracks {
    /** Sort choice; [DEFAULT] keeps the given order. */
    enum class Sort { DEFAULT, TITLE_ASC, TITLE_DESC, LONGEST, SHORTEST }

    /** Sorts [items] by [sort]; titles compare case-insensitively. */
    fun <T> sort(items: List<T>, sort: Sort, title: (T) -> String, duration: (T) -> Long): List<T> = when (sort) {
        // Returns the same list, not a copy.
        Sort.DEFAULT -> items
        Sort.TITLE_ASC -> items.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { title(it) })
        Sort.TITLE_DESC -> items.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { title(it) })
        // Stable sort: equal durations keep their given order.
        Sort.LONGEST -> items.sortedByDescending { duration(it) }
        Sort.SHORTEST -> items.sortedBy { duration(it) }
    }

    /**
     * True when every query word occurs in at least one of [fields]. Word-wise
     * so "dire knopfler" finds "Dire Straits / Mark Knopfler".
     */
    fun matches(query: String, vararg fields: String): Boolean {
        // Splits on spaces only. A blank query matches everything.
        val words = query.trim().lowercase().split(' ').filter(String::isNotEmpty)
        if (words.isEmpty()) return true
        val haystack = fields.map { it.lowercase() }
        return words.all { word -> haystack.any { it.contains(word) } }
    }

    /**
     * Lower sorts first: exact title, then prefix, then anywhere.
     */
    fun rank(query: String, title: String): Int {
        // The whole query is compared, unlike matches. A blank query ranks every non-empty title
        // 1.
        val needle = query.trim().lowercase()
        val hit = title.lowercase()
        return when {
            hit == needle -> 0
            hit.startsWith(needle) -> 1
            else -> 2
        }
    }
}

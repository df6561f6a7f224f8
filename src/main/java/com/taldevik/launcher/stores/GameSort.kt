package com.taldevik.launcher.stores

import java.util.Locale

// The library's sort orders, shared by every store's entries. The sort names are those of
// SessionPrefs.STORES_SORTS.

/**
 * [items] in the order [sort] names. Ties, and the other orders' missing values (an empty
 * release date, a time or size of 0), keep the title order: missing values sort last.
 */
fun <T> sortGames(
    items: List<T>,
    sort: String,
    title: (T) -> String,
    release: (T) -> String,
    played: (T) -> Long,
    installed: (T) -> Long,
    size: (T) -> Long,
): List<T> {
    val byTitle = compareBy<T, String>(String.CASE_INSENSITIVE_ORDER) { title(it).lowercase(Locale.ROOT) }
    val order: Comparator<T> = when (sort) {
        "lastPlayed" -> compareByDescending<T> { played(it) }.then(byTitle)
        "recentlyInstalled" -> compareByDescending<T> { installed(it) }.then(byTitle)
        "titleAsc" -> byTitle
        "titleDesc" -> byTitle.reversed()
        "sizeDesc" -> compareByDescending<T> { size(it) }.then(byTitle)
        "sizeAsc" -> compareBy<T> { size(it).let { s -> if (s <= 0L) Long.MAX_VALUE else s } }.then(byTitle)
        "releaseDateDesc" -> compareByDescending<T> { release(it) }.then(byTitle)
        else -> byTitle
    }
    return items.sortedWith(order)
}

/**
 * [items] in the order [previous] had them (matched by [key]); items [previous] did not hold
 * follow in their own order.
 */
fun <T> retainOrder(items: List<T>, previous: List<T>, key: (T) -> Any?): List<T> {
    val rank = HashMap<Any?, Int>()
    previous.forEachIndexed { i, it -> rank.putIfAbsent(key(it), i) }
    return items.withIndex()
        .sortedWith(compareBy({ rank[key(it.value)] ?: Int.MAX_VALUE }, { it.index }))
        .map { it.value }
}

/** The later of two times, either of which may be unknown (null or 0); 0 when both are. */
fun entryTime(first: Long?, second: Long?): Long = maxOf(first ?: 0L, second ?: 0L)

/** A transfer rate as "1.4 MB/s"; empty while no rate is known. */
fun formatSpeed(bytesPerSecond: Long): String =
    if (bytesPerSecond <= 0L) "" else "${formatBytes(bytesPerSecond)}/s"

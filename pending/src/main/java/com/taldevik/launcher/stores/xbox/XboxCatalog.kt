package com.taldevik.launcher.stores.xbox

import com.taldevik.launcher.stores.CatalogItem
import kotlin.streams.toList

/**
 * Extension accessors for [CatalogItem]: `xboxPc` / `xboxCloud` / `xboxCloudId`. Xbox-specific
 * metadata are stored in the open [extra] map.
 */
val CatalogItem.xboxPc: Boolean get() = (extra["pc"] != "0") // default native
val CatalogItem.xboxCloud: Boolean get() = extra["cloud"] == "1"
/**
 * An empty cloudId falls back to the item's own id.
 */
val CatalogItem.xboxCloudId: String get() = extra["cloudId"]?.ifEmpty { null } ?: id

/** Normalize a title for cross-service matching (lowercase, alphanumeric only). */
private fun mergeEditionsKey(s: String): String {
    val k = s.lowercase().codePoints().filter { Character.isLetterOrDigit(it) }.toList()
        .joinToString("") { String(Character.toChars(it)) }
    // Titles with no letters or digits keep their lowercased, trimmed text, so they don't all
    // share the key "".
    return if (k.isEmpty()) s.lowercase().trim() else k
}

/**
 * Merge native PC catalog entries with cloud-only ones by normalized title.
 * - Decorate the native entry with `cloud=1` + `cloudId` when matched.
 * - Drop cloud-only entries that match a native title.
 * - If the matched cloud edition is owned and the native one is not, mark the native entry owned
 *   with access=owned.
 * - De-duplicate cloud-only editions (prefer owned).
 */
fun mergeEditions(games: List<CatalogItem>): List<CatalogItem> {
    val nativeKeys = games.filter { it.xboxPc }
        .map { mergeEditionsKey(it.title) }.toSet()

    val cloudOnly = games.filter { !it.xboxPc && it.xboxCloud }
        .groupBy { mergeEditionsKey(it.title) }
        .mapValues { (_, list) ->
            list.sortedByDescending { it.owned }.first()
        }

    return games.mapNotNull { item ->
        val key = mergeEditionsKey(item.title)
        val cloudVersion = cloudOnly[key]
        if (item.xboxPc) {
            if (cloudVersion != null) {
                // Native version takes priority; decorate with cloud metadata.
                val converted = item.copy(extra = item.extra + mapOf("cloud" to "1", "cloudId" to (if (item.xboxCloud) item.extra["cloudId"].orEmpty() else cloudVersion.id)))
                if (cloudVersion.owned && !item.owned) converted.copy(
                    owned = true,
                    extra = converted.extra + ("access" to "owned"),
                    gamePass = false,
                ) else converted
            } else item
        } else {
            // Identity check, so only the edition picked per key survives. An equal copy held in a
            // different object is dropped.
            if (key in nativeKeys || (cloudVersion != null && cloudVersion !== item)) null else item
        }
    }
}

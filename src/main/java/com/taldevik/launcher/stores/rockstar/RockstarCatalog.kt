package com.taldevik.launcher.stores.rockstar

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoreFront
import com.taldevik.launcher.stores.StoreShelves

/**
 * Rockstar catalogue, built from [RockstarTitles] as [CatalogItem]s.
 */
object RockstarCatalog {

    /** All titles as catalogue items, in [RockstarTitles] order. */
    fun all(): List<CatalogItem> = RockstarTitles.all.map { RockstarTitles.item(it) }

    fun shelves(): StoreShelves {
        val games = all()
        // Newest releases first.
        val newest = games.sortedByDescending { it.releaseDate }
        // Fixed lead order; titles not listed follow in catalogue order.
        val order = listOf("gta5_gen9", "rdr2", "rdr", "gta4", "gtasaunreal", "lanoire", "mp3")
        // Listed ids that match no catalogue item are skipped rather than failing.
        val featured = order.mapNotNull { cid -> games.firstOrNull { it.id == cid } }
        // Listed titles are filtered out here so they are not added a second time.
        val library = featured + games.filterNot { it.id in order }
        // Titles without art add nothing, so images can be shorter than games.
        val images = games.mapNotNull { it.imageUrl }
        return StoreShelves(
            newest,
            trending = library,
            art = images,
        )
    }

    /** Substring match on the punctuation-normalised title; queries shorter than 2 return nothing. */
    fun search(query: String): List<CatalogItem> {
        val q = StoreFront.titleKey(query)
        // Length is checked after normalising, so a punctuation-only query returns nothing.
        if (q.length < 2) return emptyList()
        return all().filter { StoreFront.titleKey(it.title).contains(q) }
    }

    /** True when the shelf art [shelf] is the same game as [owned]. */
    fun sameGame(shelf: CatalogItem, owned: CatalogItem): Boolean =
        shelf.id == owned.id
}

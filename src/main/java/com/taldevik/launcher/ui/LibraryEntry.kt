package com.taldevik.launcher.ui

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem

/** One card in the library. */
class LibraryEntry(
    val key: String,
    val source: String,
    val title: String,
    val game: Library.SteamGame?,
    val item: CatalogItem?,
    val installed: Boolean,
) {
    /** The item's key, else the game's "source:storeId", or null when neither is known. */
    val storeKey: String?
        get() {
            // The item's key wins over the game. An item with a null key falls through to the game.
            item?.let { if (it.key != null) return it.key }
            game?.let { if (it.storeId != null) return "${it.source}:${it.storeId}" }
            return null
        }

    /** The key favorites and hidden rows are kept under: the store key, else the row key. */
    val favoriteKey: String get() = storeKey ?: key
}

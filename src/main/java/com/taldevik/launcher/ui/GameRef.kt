/*
 * Builds and parses string keys that name a game either by a numeric app id or by a store id plus
 * a store-specific id, and resolves them against library games. The key functions produce
 * "app:"-prefixed keys, parse splits them back apart, and game looks up the matching library
 * entry.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store

/** identifies a game by either a bare app id or a store-namespaced key */
internal class GameRef(val appId: Int?, val store: Store?, val storeId: String?) {
    companion object {
        fun key(game: Library.SteamGame) = "app:${game.appId}"
        fun key(item: CatalogItem) = "app:${item.key}"

        fun parse(key: String): GameRef {
            val n = key.removePrefix("app:")
            // For example, "app:570" yields appId 570. A key without the prefix parses the same
            // way, because removePrefix leaves it unchanged.
            n.toIntOrNull()?.let { return GameRef(it, null, null) }
            val store = Store.byId(n.substringBefore(':'))
            // For "app:<store>:<id>", the part before the first colon selects the store. If there
            // is no colon, the default gives an empty id, so storeId becomes null.
            val id = n.substringAfter(':', "")
            return GameRef(null, store, id.takeIf { store != null && it.isNotEmpty() })
        }
    }

    /** resolve this ref against the given library games */
    fun game(games: List<Library.SteamGame>): Library.SteamGame? = when {
        appId != null -> games.firstOrNull { it.appId == appId }
        // Steam refs only match games that come from the Steam client, comparing the app id as
        // text.
        store == Store.STEAM && storeId != null -> games.firstOrNull {
            Library.fromSteamClient(it) && it.appId.toString() == storeId
        }
        store != null && storeId != null -> games.firstOrNull {
            it.source == store.id && it.storeId == storeId
        }
        else -> null
    }
}

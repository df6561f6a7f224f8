package com.taldevik.launcher.stores.itch

import com.taldevik.launcher.stores.CatalogItem

/** itch.io game ids as the catalog items carry them. */
object ItchGame {
    /** The numeric itch.io game id of [item]: its "gameId" extra, else its own id; null when neither is one. */
    fun resolveId(item: CatalogItem): String? =
        item.extra["gameId"]?.takeIf { it.isNotBlank() && it.all(Char::isDigit) }
            ?: item.id.takeIf { it.isNotBlank() && it.all(Char::isDigit) }
}

package com.taldevik.launcher.stores

/** A store front's rows, plus the art shown behind it. */
data class StoreShelves(
    val whatsNew: List<CatalogItem> = emptyList(),
    val deals: List<CatalogItem> = emptyList(),
    val free: List<CatalogItem> = emptyList(),
    val trending: List<CatalogItem> = emptyList(),
    val art: List<String> = emptyList(),
) {
    /** Every item on the shelves, each id once, in shelf order. */
    val all: List<CatalogItem> get() = (whatsNew + deals + free + trending).distinctBy { it.key }

    /** True when no shelf holds an item. */
    fun isEmpty(): Boolean = whatsNew.isEmpty() && deals.isEmpty() && free.isEmpty() && trending.isEmpty()
}

package com.taldevik.launcher.stores

/**
 * The fresh [items], reusing the instance from [old] where an item is unchanged, so a sync that
 * brings nothing new keeps the same objects (and the same list when nothing changed).
 */
fun mergeItems(old: List<CatalogItem>?, items: List<CatalogItem>): List<CatalogItem> {
    if (old.isNullOrEmpty()) return items
    if (old == items) return old
    val byKey = old.associateBy { it.key }
    return items.map { fresh -> byKey[fresh.key]?.takeIf { it == fresh } ?: fresh }
}

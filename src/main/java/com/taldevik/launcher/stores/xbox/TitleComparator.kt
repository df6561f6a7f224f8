package com.taldevik.launcher.stores.xbox

import com.taldevik.launcher.stores.CatalogItem
import kotlin.comparisons.compareValues

/**
 * Case-insensitive comparison to sort titles alphabetically.
 *
 * Comparison is performed on lowercase titles.
 */
class TitleComparator : Comparator<CatalogItem> {
    override fun compare(a: CatalogItem, b: CatalogItem): Int {
        // Titles differing only in case compare equal, so a stable sort keeps their input order.
        return compareValues(a.title.lowercase(), b.title.lowercase())
    }
}

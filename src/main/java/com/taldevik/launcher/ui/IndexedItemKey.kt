/*
 * Derives an index's key from the index and its item.
 */
package com.taldevik.launcher.ui

class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}

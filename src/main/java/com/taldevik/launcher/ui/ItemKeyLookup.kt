package com.taldevik.launcher.ui

/** Grid `key` lambda by index: applies [key] to the item at that position in [items]. */
internal class ItemKeyLookup(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, otherwise List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

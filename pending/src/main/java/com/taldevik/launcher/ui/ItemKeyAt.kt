package com.taldevik.launcher.ui

class ItemKeyAt(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}

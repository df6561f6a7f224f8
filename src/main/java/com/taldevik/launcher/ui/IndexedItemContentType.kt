package com.taldevik.launcher.ui

class IndexedItemContentType(private val items: List<Any>) : (Int) -> Any? {
    // All items share the same (null) content type.
    override fun invoke(index: Int): Any? {
        // The element is discarded; only an out-of-range index makes this throw.
        items[index]
        return null
    }
}

package com.taldevik.launcher.ui

/** Grid `contentType` lambda by index: applies [contentType] to the item at that position in [items]. */
internal class ItemContentTypeLookup(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items returning equal content types can reuse each other's compositions. An index outside
     * items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Maps a grid index to that item's content type; out-of-range indexes throw.
 */
package com.taldevik.launcher.ui

class ItemContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}

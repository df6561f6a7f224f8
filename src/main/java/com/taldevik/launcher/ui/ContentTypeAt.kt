/*
 * Wraps a per-item content-type function as an index-based lookup over a fixed list.
 */
package com.taldevik.launcher.ui

internal class ContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-item content-type function into a lookup by index into items.
 */
package com.taldevik.launcher.files

private class ItemContentTypeAt(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

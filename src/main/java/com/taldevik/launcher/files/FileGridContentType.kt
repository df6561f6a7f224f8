/*
 * Gives the grid a content type per index by applying contentType to items[index].
 */
package com.taldevik.launcher.files

class FileGridContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = contentType(items[p1])
}

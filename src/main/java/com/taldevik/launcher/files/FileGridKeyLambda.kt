/*
 * Gives the grid a key per index by applying key to items[index].
 */
package com.taldevik.launcher.files

class FileGridKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(items[p1])
}

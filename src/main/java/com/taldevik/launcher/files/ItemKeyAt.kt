/*
 * Turns a per-item key function into a lookup by index into items.
 */
package com.taldevik.launcher.files

private class ItemKeyAt(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}

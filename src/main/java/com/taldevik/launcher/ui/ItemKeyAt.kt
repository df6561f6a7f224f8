/*
 * Maps a grid index to its item's key through the key function.
 */
package com.taldevik.launcher.ui

internal class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

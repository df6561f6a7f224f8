package com.taldevik.launcher.ui

// Maps an item index to the key of the item at that index.
class TrackPickerItemsDefault2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    /**
     * An index outside items throws IndexOutOfBoundsException. The key function decides the
     * returned value.
     */
    override fun invoke(index: Int): Any? = key.invoke(items.get(index))
}

package com.taldevik.launcher.ui

// Maps an item index to the content type of the item at that index.
class TrackPickerItemsDefault3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    /**
     * An index outside items throws IndexOutOfBoundsException. The contentType function decides
     * the result.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}

package com.taldevik.launcher.ui

// Default content type for the track picker's `items(...)` call: always null.
object TrackPickerItemsDefault1 : (Any?) -> Any? {

    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(it: Any?): Any? = null
}

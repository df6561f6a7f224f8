package com.taldevik.launcher.ui

/** Default item key: none. */
object DefaultItemKey : (Any?) -> Any? {
    /**
     * A null key lets the grid fall back to its position-based key.
     */
    override fun invoke(p1: Any?): Any? = null
}

// Content type given to every row when none is set: none at all.
internal val DefaultContentType: (Any?) -> Any? = { null }

package com.taldevik.launcher.ui

/** Default per-item grid lambda that always yields null. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every position gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}

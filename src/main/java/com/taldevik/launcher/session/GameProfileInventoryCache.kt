package com.taldevik.launcher.session

/** The game list loaded for one inventory revision, reused until the revision changes. */
class GameProfileInventoryCache<T> {
    private var revision: Long? = null
    private var items: List<T> = emptyList()

    /** The list for [revision]: the cached one when loaded at that revision, else [load]'s. */
    @Synchronized
    fun get(revision: Long, load: () -> List<T>): List<T> {
        if (this.revision == revision) return items
        val loaded = load()
        this.revision = revision
        items = loaded
        return loaded
    }
}

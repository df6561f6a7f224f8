package com.taldevik.launcher.stores

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf

/**
 * Sizes shown beside store games: the listed download size, one looked up from the store when the
 * listing has none, and the measured size of an installed folder.
 */
object StoreSizes {
    /** Looked-up sizes by item key. */
    private val looked = mutableStateMapOf<String, Long>()
    /** Keys whose size is being looked up or measured. */
    private val pending = mutableStateListOf<String>()
    /** Measured on-disk sizes of installed games, by key. */
    val onDisk = mutableStateMapOf<String, Long>()

    /** The item's size in bytes: listed, else looked up, else 0. */
    fun size(item: CatalogItem): Long =
        item.sizeBytes.takeIf { it > 0 } ?: looked[item.key] ?: 0L

    /** The item's size, or null while it is still being looked up. */
    fun sizeOf(item: CatalogItem): Long? =
        size(item).takeIf { it > 0 || item.key !in pending } ?: null

    /** True while a size for [item] is being looked up. */
    fun coming(item: CatalogItem): Boolean = item.key in pending

    /** The measured size of the installed game [key], or null until measured. */
    fun diskSize(key: String): Long? = onDisk[key]

    /** Per-store size look-ups, for stores whose listings carry no size (filled by their backends). */
    val lookups = java.util.concurrent.ConcurrentHashMap<Store, (Context, CatalogItem) -> Long>()

    /** Looks up the size of [item] from its store when the listing has none. */
    fun request(context: Context, item: CatalogItem) {
        if (item.sizeBytes > 0 || item.key in looked || item.key in pending) return
        val lookup = lookups[item.store] ?: return
        val app = context.applicationContext
        pending.add(item.key)
        Thread({
            val bytes = runCatching { lookup(app, item) }.getOrDefault(0L)
            StoresState.post {
                if (bytes > 0) looked[item.key] = bytes
                pending.remove(item.key)
            }
        }, "store-size").start()
    }

    /** Measures the installed [game]'s folder into [onDisk] under [key]. */
    fun requestDisk(context: Context, key: String, game: InstalledStoreGame) {
        if (key in pending || key in onDisk) return
        pending.add(key)
        Thread({
            val bytes = runCatching {
                game.folder.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            }.getOrDefault(0L)
            StoresState.post {
                onDisk[key] = bytes
                pending.remove(key)
            }
        }, "store-disk-size").start()
    }
}

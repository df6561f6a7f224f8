/*
 * Holds the result of one storage scan as constructor values, then exposes them under shorter
 * alias getters and as derived totals. The totals, such as the system cache bytes, the kept-prefix
 * size and the bucket sum, are recomputed from the stored lists and map on every read. No figure
 * is cached, so repeated reads of a total redo the whole sum.
 */
package com.taldevik.launcher.storage

import java.io.File

class StorageReport(
    val scannedAt: Long,
    val totalBytes: Long,
    val freeBytes: Long,
    val budget: Map<Bucket, Long>,
    val prefixBytes: Long,
    val shaderBytes: Long,
    val workshopBytes: Long,
    val desktopBytes: Long,
    val games: List<GameUsage>,
    val tools: List<ToolUsage>,
    val trees: List<Leftover>,
    val logs: List<File>,
    val logBytes: Long,
    val components: List<ComponentUsage>,
    val apps: List<FlatpakUsage>,
    val runtimeBytes: Long,
    val kept: List<KeptPrefix>,
    val toolsComplete: Boolean,
    val storeGames: List<StoreGameUsage> = emptyList(),
    val caches: List<SystemCacheUsage> = emptyList(),
    val checkouts: List<CheckoutUsage> = emptyList(),
) {
    /**
     * From here the alias getters return the constructor values unchanged, under other names.
     */
    val at: Long get() = scannedAt
    val total: Long get() = totalBytes
    val free: Long get() = freeBytes
    val buckets: Map<Bucket, Long> get() = budget
    val prefixes: Long get() = prefixBytes
    val shaders: Long get() = shaderBytes
    val workshop: Long get() = workshopBytes

    /** The Flatpak tree as a whole (the desktop bucket). */
    val flatpak: Long get() = desktopBytes
    val leftovers: List<Leftover> get() = trees
    val flatpakApps: List<FlatpakUsage> get() = apps
    val flatpakRuntimes: Long get() = runtimeBytes

    /** Leftovers are only offered once every library was listed completely. */
    val leftoversChecked: Boolean get() = toolsComplete
    val systemCaches: List<SystemCacheUsage> get() = caches

    /**
     * Adds up the bytes of every system cache entry, giving zero when the list is empty.
     */
    val systemCacheBytes: Long get() = systemCaches.sumOf { it.bytes }

    /** Total size of the kept prefixes. */
    val otherPrefixes: Long get() = kept.sumOf { it.bytes }

    /** Sum of the measured buckets. */
    val taldevik: Long get() = buckets.values.sum()
    /**
     * Counts every game whose internal flag is false.
     */
    val gamesOnSd: Int get() = games.count { !it.internal }
    val installedShaders: Long get() = games.sumOf { it.shaders }
    /**
     * Filters the tools by state on each read, so every call builds a new list.
     */
    val unusedTools: List<ToolUsage> get() = tools.filter { it.state == ToolState.UNUSED }
    val unusedComponents: List<ComponentUsage> get() = components.filter { !it.inUse }

    /** Flatpak minus the apps and the runtimes, never below zero. */
    val flatpakCache: Long
        get() = (flatpak - flatpakApps.sumOf { it.bytes } - flatpakRuntimes).coerceAtLeast(0)
}

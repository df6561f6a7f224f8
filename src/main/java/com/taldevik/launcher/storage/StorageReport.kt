package com.taldevik.launcher.storage

import java.io.File

/**
 * A storage snapshot. Each derived value below is a getter, so it is recomputed from the lists on
 * every read.
 */
class StorageReport(
    val at: Long,
    val total: Long,
    val free: Long,
    val buckets: Map<Bucket, Long>,
    val prefixes: Long,
    val shaders: Long,
    val workshop: Long,
    val flatpak: Long,
    val games: List<GameUsage>,
    val tools: List<ToolUsage>,
    val leftovers: List<Leftover>,
    val logs: List<File>,
    val logBytes: Long,
    val components: List<ComponentUsage>,
    val flatpakApps: List<FlatpakUsage>,
    val flatpakRuntimes: Long,
    val kept: List<KeptPrefix>,
    val leftoversChecked: Boolean,
    val storeGames: List<StoreGameUsage> = emptyList(),
    val systemCaches: List<SystemCacheUsage> = emptyList(),
    val checkouts: List<CheckoutUsage> = emptyList(),
) {
    val systemCacheBytes: Long get() = systemCaches.sumOf { it.bytes }

    /** Total size of the kept prefixes. */
    val otherPrefixes: Long get() = kept.sumOf { it.bytes }

    /** Sum of the measured buckets. */
    val taldevik: Long get() = buckets.values.sum()
    /**
     * Counts games whose internal flag is false, whatever the library.
     */
    val gamesOnSd: Int get() = games.count { !it.internal }
    val installedShaders: Long get() = games.sumOf { it.shaders }
    /**
     * Only tools in the UNUSED state, which is what the OLD_TOOLS cleanup offers.
     */
    val unusedTools: List<ToolUsage> get() = tools.filter { it.state == ToolState.UNUSED }
    val unusedComponents: List<ComponentUsage> get() = components.filter { !it.inUse }

    /** Flatpak minus the apps and the runtimes, never below zero. */
    val flatpakCache: Long
        get() = (flatpak - flatpakApps.sumOf { it.bytes } - flatpakRuntimes).coerceAtLeast(0)
}

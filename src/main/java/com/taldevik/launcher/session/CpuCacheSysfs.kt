package com.taldevik.launcher.session

import android.util.Log
import com.taldevik.launcher.stores.StoreInstalls
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stages copies of each core's sysfs cache directory with the cache sizes
 * replaced by the ones the x86 (FEX) CPUID reports, and returns them as
 * "staged:host" bind pairs so an x86 guest reads a consistent hierarchy.
 */
object CpuCacheSysfs {
    private const val TAG = "SessionService"

    /** Cache size in KiB per cache level, as the x86 CPUID reports it. */
    private val FEX_CPUID_SIZE_KB = mapOf(1 to 32, 2 to 512, 3 to 8192)

    /** Unique per process; staged trees of other processes are deleted. */
    private val PROCESS = UUID.randomUUID().toString()

    /**
     * Each call gets a new start, so trees this process staged earlier are never overwritten. Only
     * other processes' trees are removed.
     */
    private val STARTS = AtomicInteger()

    /**
     * Stages a fresh cache tree under [root] and returns the patched cpu cache
     * directories as "staged:host" paths; empty when nothing could be staged.
     */
    fun binds(
        root: File,
        start: Int = STARTS.incrementAndGet(),
        host: File = File("/sys/devices/system/cpu"),
        process: String = PROCESS,
    ): List<String> = try {
        // Drop every staged tree that isn't this process's.
        root.listFiles()?.forEach { entry ->
            if (entry.name != process) StoreInstalls.deleteTree(entry)
        }
        val live = File(root, "$process/$start")
        // Clears leftovers when a start number is passed in again.
        StoreInstalls.deleteTree(live)
        // Only numbered cores; entries such as "cpuidle" must not count.
        val cores = host.list { _, name -> name.matches(Regex("cpu\\d+")) }?.sorted().orEmpty()
        // Cores come in lexicographic order (cpu10 before cpu2). An unlistable host yields no
        // cores and an empty list.
        val binds = cores.mapNotNull { core ->
            val staged = try {
                stage(
                    cache = File(host, "$core/cache"),
                    out = File(live, core),
                )
            } catch (e: Exception) {
                // A core that can't be staged is skipped, not fatal.
                Log.w(TAG, "cpu cache: could not stage $core: $e")
                false
            }
            if (staged) {
                "${File(live, core).path}:${File(host, "$core/cache").path}"
            } else {
                null
            }
        }
        Log.i(TAG, "cpu cache: ${binds.size} of ${cores.size} cores report the sizes the x86 CPUID reports")
        binds
    } catch (e: Exception) {
        Log.w(TAG, "cpu cache: could not stage the core caches: $e")
        emptyList()
    }

    /** Materializes the patched tree under [out]; false when no index
     *  directory of [cache] has a level with a known x86 size. */
    private fun stage(cache: File, out: File): Boolean {
        // A core without a listable cache directory gets no bind.
        val dirs = cache.listFiles { f -> f.isDirectory && f.name.matches(Regex("index\\d+")) }
            ?: return false
        var any = false
        for (indexDir in dirs) {
            val index = File(out, indexDir.name).apply { mkdirs() }
            // An unreadable or non-numeric level leaves that index copied unchanged.
            val level = runCatching { File(indexDir, "level").readText().trim().toInt() }.getOrNull()
            val fex = level?.let { FEX_CPUID_SIZE_KB[it] }
            // An index directory that can't be listed fails this core.
            val entries = indexDir.listFiles { f -> f.isFile }
                ?: throw IOException("cannot list $indexDir")
            for (entry in entries) {
                if (fex != null && entry.name == "size") continue
                File(index, entry.name).writeText(entry.readText())
            }
            if (fex != null) {
                // Example: level 2 is written as "512K", in the sysfs size format.
                File(index, "size").writeText("${fex}K\n")
                any = true
            }
        }
        // On false or an exception, the copied files stay under out. Only the bind is omitted.
        return any
    }
}

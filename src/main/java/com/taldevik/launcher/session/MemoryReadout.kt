package com.taldevik.launcher.session

import android.os.Process
import java.io.File
import java.util.Locale

/**
 * Memory figures for the HUD and the memory log: the device's use from /proc/meminfo, and its split
 * between the game (this app's guest processes), Taldevik (the app's own processes) and Android.
 */
object MemoryReadout {
    data class Device(
        val totalKb: Long,
        val availableKb: Long,
        val swapTotalKb: Long,
        val swapFreeKb: Long,
    ) {
        val usedKb: Long get() = (totalKb - availableKb).coerceAtLeast(0)
        val swapUsedKb: Long get() = (swapTotalKb - swapFreeKb).coerceAtLeast(0)
    }

    /** Resident memory of the guest processes and of the app's own processes; GPU memory when readable. */
    data class Split(val gameKb: Long, val taldevikKb: Long, val gpuKb: Long?)

    /** The device reading, or null when /proc/meminfo can't be read. */
    fun device(): Device? {
        val values = runCatching {
            File("/proc/meminfo").readLines().associate { line ->
                line.substringBefore(':').trim() to
                    (line.substringAfter(':').trim().substringBefore(' ').toLongOrNull() ?: 0L)
            }
        }.getOrNull() ?: return null
        val total = values["MemTotal"] ?: return null
        return Device(
            totalKb = total,
            availableKb = values["MemAvailable"] ?: values["MemFree"] ?: 0L,
            swapTotalKb = values["SwapTotal"] ?: 0L,
            swapFreeKb = values["SwapFree"] ?: 0L,
        )
    }

    /** Sums the resident size of every process of this app's uid: the app's own processes (named after
     *  its package) count as Taldevik, all others (the guest) as the game. */
    fun split(): Split {
        val uid = Process.myUid()
        val appName = runCatching { File("/proc/self/cmdline").readText().substringBefore('\u0000').substringBefore(':') }
            .getOrDefault("")
        var game = 0L
        var own = 0L
        File("/proc").listFiles { f -> f.name.all { it.isDigit() } }?.forEach { proc ->
            val status = runCatching { File(proc, "status").readLines() }.getOrNull() ?: return@forEach
            val procUid = status.firstOrNull { it.startsWith("Uid:") }?.split(Regex("\\s+"))?.getOrNull(1)?.toIntOrNull()
            if (procUid != uid) return@forEach
            val rss = status.firstOrNull { it.startsWith("VmRSS:") }
                ?.substringAfter(':')?.trim()?.substringBefore(' ')?.toLongOrNull() ?: return@forEach
            val name = runCatching { File(proc, "cmdline").readText().substringBefore('\u0000') }.getOrDefault("")
            if (appName.isNotEmpty() && name.substringBefore(':') == appName) own += rss else game += rss
        }
        return Split(game, own, gpuKb())
    }

    /** What neither the game nor Taldevik holds. */
    fun androidKb(device: Device, split: Split): Long =
        (device.usedKb - split.gameKb - split.taldevikKb).coerceAtLeast(0)

    /** Kilobytes as gigabytes with one decimal. */
    fun gb(kb: Long): String = String.format(Locale.US, "%.1f", kb / (1024.0 * 1024.0))

    // Adreno reports the pages the GPU driver holds, in bytes.
    private fun gpuKb(): Long? =
        runCatching { File("/sys/class/kgsl/kgsl/page_alloc").readText().trim().toLong() / 1024 }.getOrNull()
}

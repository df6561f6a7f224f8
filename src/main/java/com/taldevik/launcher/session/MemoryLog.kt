/*
 * Runs one daemon thread that, every ten seconds, reads device memory and the split from
 * MemoryReadout and logs a single line at info level. start() and stop() are synchronized on the
 * object and share the thread handle, so a worker runs only between a start() and the next stop().
 * A failed sample is swallowed and the loop carries on.
 */
package com.taldevik.launcher.session

import android.util.Log

/**
 * Logs memory use to logcat under the `Memory` tag, broken down into the game, Taldevik and
 * Android (see [MemoryReadout]).
 */
object MemoryLog {
    private const val TAG = "Memory"
    private const val PERIOD_MS = 10_000L

    @Volatile private var thread: Thread? = null

    /**
     * Figures are integer-divided from KB to whole MB, so 1536 KB prints as 1; a missing GPU
     * figure prints as '?'.
     */
    internal fun line(device: MemoryReadout.Device, split: MemoryReadout.Split): String {
        val mb = 1024
        return buildString {
            append("used ").append(device.usedKb / mb).append('/').append(device.totalKb / mb).append(" MB")
            append(", available ").append(device.availableKb / mb).append(" MB")
            append(", swap ").append(device.swapUsedKb / mb).append('/')
                .append(device.swapTotalKb / mb).append(" MB")
            append(" | game ").append(split.gameKb / mb)
            append(", taldevik ").append(split.taldevikKb / mb)
            append(", android ").append(MemoryReadout.androidKb(device, split) / mb)
            append(", gpu ").append(split.gpuKb?.let { it / mb } ?: '?')
        }
    }

    @Synchronized
    fun start() {
        // A start() while a worker is set does nothing.
        if (thread != null) return
        val worker = Thread({
            while (!Thread.currentThread().isInterrupted) {
                try {
                    MemoryReadout.device()?.let { Log.i(TAG, line(it, MemoryReadout.split())) }
                } catch (_: Throwable) {
                    // Diagnostics must never take the session down with them.
                }
                try {
                    Thread.sleep(PERIOD_MS)
                } catch (e: InterruptedException) {
                    // An interrupt during sleep clears the flag the loop checks, so it must exit
                    // here.
                    break
                }
            }
        }, "memory-log")
        worker.isDaemon = true
        worker.start()
        thread = worker
    }

    @Synchronized
    fun stop() {
        thread?.interrupt()
        // Dropping the handle lets a later start() launch a fresh worker even while the old one
        // finishes its last sample.
        thread = null
    }
}

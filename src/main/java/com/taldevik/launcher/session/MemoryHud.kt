package com.taldevik.launcher.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.R

/**
 * The on-screen memory figures for the session overlay. It renders [MemoryReadout] only, and
 * sampling stops outright when the mode is `off`.
 */
class MemoryHud(context: Context) {
    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())

    /** What the overlay draws; empty when there's nothing to show (mode off, or a read failed). */
    var text by mutableStateOf("")
        private set

    @Volatile
    private var running = false

    /** Bumped on every start()/stop(); a sample runs only while its own generation is current. */
    @Volatile
    private var generation = 0

    private var thread: Thread? = null

    fun refresh() {
        if (SessionPrefs.memoryHud(context) == "off") stop() else start()
    }

    /** Starts sampling, unless it already is — or the mode is off. Idempotent. */
    fun start() {
        if (running) return
        if (SessionPrefs.memoryHud(context) == "off") return
        running = true
        val gen = ++generation
        val worker = Thread({
            while (running && generation == gen) {
                val line = runCatching { sample() }.getOrDefault("")
                handler.post { if (running && generation == gen) text = line }
                try {
                    Thread.sleep(PERIOD_MS)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }, "memory-hud")
        worker.isDaemon = true
        worker.start()
        thread = worker
    }

    /**
     * Stops sampling and clears the overlay. Bumping the generation keeps a sample that is still
     * in flight from landing after this.
     */
    fun stop() {
        running = false
        ++generation
        thread?.interrupt()
        thread = null
        text = ""
    }

    /** One sample, worker-thread only; "" when there is no device reading. */
    private fun sample(): String {
        val device = MemoryReadout.device() ?: return ""
        val simple = context.getString(
            R.string.memory_hud_simple,
            MemoryReadout.gb(device.usedKb),
            MemoryReadout.gb(device.totalKb),
            MemoryReadout.gb(device.swapUsedKb),
            MemoryReadout.gb(device.swapTotalKb),
        )
        if (SessionPrefs.memoryHud(context) != "advanced") return simple
        val split = MemoryReadout.split()
        val splitLine = context.getString(
            R.string.memory_hud_split,
            MemoryReadout.gb(split.gameKb),
            MemoryReadout.gb(split.taldevikKb),
            MemoryReadout.gb(MemoryReadout.androidKb(device, split)),
        )
        return listOfNotNull(
            simple,
            splitLine,
            split.gpuKb?.let { context.getString(R.string.memory_hud_gpu, MemoryReadout.gb(it)) },
        ).joinToString("\n")
    }

    private companion object {
        // Sampling interval of the overlay.
        const val PERIOD_MS = 2_000L
    }
}

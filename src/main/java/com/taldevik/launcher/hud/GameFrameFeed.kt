package com.taldevik.launcher.hud

import java.io.File
import java.io.RandomAccessFile

// Feeds FrameStats from gamescope's frame ring, falling back to compositor presents
// while the ring isn't live.
class GameFrameFeed(
    private val file: File,
    val stats: FrameStats = FrameStats(),
    // holds the guest clock's lead over the host clock
    private val clockControl: File? = null,
) {
    private val frametimes = LongArray(HudFrames.CAPACITY)
    private val times = LongArray(HudFrames.CAPACITY)
    private val info = IntArray(5)
    private var handle = 0L   // native reader handle for the ring (0 while not open)
    private var nextOpenNs = 0L  // earliest time the next open may be attempted
    private var lastInfoNs = 0L
    // Cached guest clock shift and when it was read.
    private var clockShiftNs = 0L
    private var clockShiftReadNs = Long.MIN_VALUE
    private var lastRingFrameNs = 0L  // time of the newest ring frame
    @Volatile private var fromGamescope = false
    private var lastCompositorNs = 0L  // non-gamescope compositor-present fallback
    @Volatile private var compositorFrames = 0L
    private var seenCompositorFrames = 0L

    val live get() = fromGamescope

    @Volatile var engine = ""
        private set
    @Volatile var steamFocused = false
        private set
    @Volatile var steamFocusKnown = false
        private set

    @Volatile var pid = 0
        private set

    @Volatile var outputWidth = 0
        private set

    @Volatile var outputHeight = 0
        private set

    @Volatile var refreshMilliHz = 0
        private set

    // Returns true if new frames were recorded. Pushes ring frames into the FrameStats,
    // or counts compositor presents as the fallback.
    fun poll(nowNs: Long): Boolean {
        // Reports compositor frames since the previous poll, even when poll returns before the
        // ring is open.
        val compositorMoved = (compositorFrames != seenCompositorFrames).also {
            seenCompositorFrames = compositorFrames
        }
        if (handle == 0L) {
            if (nowNs < nextOpenNs) return compositorMoved
            // Set before the attempt, so a failing open is retried at most once per REOPEN_NS.
            nextOpenNs = nowNs + REOPEN_NS
            handle = runCatching { HudFrames.nativeOpen(file.path) }.getOrDefault(0L)
            if (handle == 0L) return compositorMoved
            HudFrames.nativePoll(handle, frametimes, times)  // first poll after opening; its samples are discarded
        }
        val pushed = HudFrames.nativePoll(handle, frametimes, times)
        if (pushed > 0) {
            // Guest clock shift, re-read at most once per SHIFT_NS
            var shiftNs = guestClockShift(nowNs, SHIFT_NS)
            // If the newest frame looks older than LIVE_NS on the host clock, re-read the shift sooner
            val newest = pushed - 1
            // For example, with now = 10 s, newest = 7 s and shift 0, the frame is 3 s behind,
            // over LIVE_NS, so the shift may be re-read if over 100 ms old.
            if (nowNs - (times[newest] - shiftNs) > LIVE_NS) {
                shiftNs = guestClockShift(nowNs, SHIFT_RECHECK_NS)
            }
            // Move the frame times onto the host clock before feeding them
            for (i in 0 until pushed) times[i] -= shiftNs
            if (!fromGamescope) {
                // Switching to the ring: drop the compositor samples already in `stats`.
                stats.reset()
                fromGamescope = true
            }
            for (i in 0 until pushed) stats.add(frametimes[i], times[i])
            lastRingFrameNs = times[newest]
        } else if (lastRingFrameNs != 0L && nowNs - lastRingFrameNs > LIVE_NS) {
            // Ring quiet for over LIVE_NS: fall back to compositor presents.
            fromGamescope = false
        }

        // Close the feed after STALE_NS without ring frames; it is reopened on a later poll
        if (pushed <= 0 && nowNs - maxOf(lastRingFrameNs, nextOpenNs - REOPEN_NS) > STALE_NS) close()

        // Refresh the info every INFO_NS.
        if (nowNs - lastInfoNs >= INFO_NS) {
            lastInfoNs = nowNs
            readInfo()
        }

        return pushed > 0 || compositorMoved
    }

    // Guest clock's lead over the host clock, read from the control file (little-endian ns)
    // and reused for maxAgeNs; 0 without a control file or when it can't be read
    internal fun guestClockShift(nowNs: Long, maxAgeNs: Long): Long {
        val file = clockControl ?: return 0L
        // The sentinel check also keeps nowNs − Long.MIN_VALUE from overflowing.
        if (clockShiftReadNs != Long.MIN_VALUE && nowNs - clockShiftReadNs < maxAgeNs) return clockShiftNs
        // Stamped before reading, so a failed read also returns 0 for maxAgeNs instead of retrying
        // every poll.
        clockShiftReadNs = nowNs
        val ns = runCatching {
            RandomAccessFile(file, "r").use { raf ->
                if (raf.length() < 8) return@use 0L
                // RandomAccessFile.readLong reads big-endian, so reverseBytes turns it into the
                // stored little-endian value.
                java.lang.Long.reverseBytes(raf.readLong())  // stored little-endian
            }
        }.getOrDefault(0L)
        // A negative shift is treated as 0.
        clockShiftNs = ns.coerceAtLeast(0L)
        return clockShiftNs
    }

    // A compositor frame was presented. Only recorded while the ring isn't live.
    fun onCompositorFrame(nowNs: Long) {
        if (fromGamescope) {
            lastCompositorNs = 0L   // so no later delta spans the ring session
            return  // the ring drives the frames
        }
        val prevNs = lastCompositorNs
        lastCompositorNs = nowNs
        // The first compositor present, or the first after a ring session, only sets the baseline.
        if (prevNs == 0L) return
        stats.add(nowNs - prevNs, nowNs)
        compositorFrames++
    }

    // Idempotent: closes the ring reader and leaves ring mode.
    fun close() {
        fromGamescope = false
        val h = handle
        if (h != 0L) HudFrames.nativeClose(h)
        handle = 0L
    }

    private fun readInfo() {
        // Info is read only while the ring is live. Otherwise only engine is cleared; pid, size
        // and refresh keep their last values.
        val name = if (handle != 0L && fromGamescope) {
            HudFrames.nativeInfo(handle, info)
        } else {
            null
        }
        if (name == null) {
            engine = ""   // no live feed: no engine badge
        } else {
            pid = info[0]
            outputWidth = info[1]
            outputHeight = info[2]
            refreshMilliHz = info[3]
            steamFocused = info[4] != 0
            // Only set true here, so it stays true once any info has been read.
            steamFocusKnown = true
            engine = engineLabel(name)
        }
    }

    companion object {
        private const val REOPEN_NS = 2_000_000_000L
        // How long a read clock shift is reused
        private const val SHIFT_NS = 1_000_000_000L

        // Shorter reuse when the newest frame looks stale on the host clock
        private const val SHIFT_RECHECK_NS = 100_000_000L
        private const val STALE_NS = 5_000_000_000L
        private const val INFO_NS = 500_000_000L

        // A ring frame newer than this means the ring is live
        private const val LIVE_NS = 2_000_000_000L

        private const val CLOCK_CONTROL_PATH = "tmp/.dd-clock"

        // Feed for the frame ring and clock control file under root.
        fun forRoot(root: File) = GameFrameFeed(
            file = File(root, HudFrames.PATH),
            clockControl = File(root, CLOCK_CONTROL_PATH),
        )

        // Maps the engine name reported by the feed to the HUD's display label. Unknown
        // names show as "VULKAN".
        fun engineLabel(name: String): String = when (name) {
            "gamescope" -> "GAMESCOPE"
            "mesa zink" -> "ZINK"
            "Damavand" -> "DAMAVAND"
            "Feral3D" -> "Feral3D"
            "DXVK" -> "DXVK"
            "vkd3d" -> "VKD3D"
            "" -> "GAMESCOPE"
            else -> "VULKAN"
        }
    }
}

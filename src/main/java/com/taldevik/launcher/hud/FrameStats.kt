package com.taldevik.launcher.hud

import kotlin.math.roundToInt

// Sliding window of gamescope's inter-present durations, computed from the raw samples
// the native reader fills frametimes[i] with and GameFrameFeed.poll stamps times[i] with.
class FrameStats {
    // Frametime ring (graph + FPS + frametime): last GRAPH_FRAMES present deltas.
    private val graph = FloatArray(GRAPH_FRAMES)
    private var graphHead = 0    // next slot to write
    /**
     * Not capped at GRAPH_FRAMES, so callers can tell how many frames are new since their last
     * snapshot.
     */
    private var graphFrames = 0L // total frames written to `graph` since the last reset
    private var lastPresentNs = 0L
    private var lastFpsUpdateNs = 0L
    // Frames since the last FPS re-derive; fps re-derives every FPS_PERIOD_NS.
    private var framesSinceUpdate = 0
    @Volatile var fps = 0f
        private set

    @Volatile var fpsUpdates = 0L
        private set

    // Bumped on every added frame and on every reset.
    @Volatile var count = 0L
        private set

    // Lows sampler: ring of recent deltas; the percentiles are cached for LOWS_RECOMPUTE_NS.
    private val lowsRing = LongArray(LOWS_FRAMES)
    private var lowsHead = 0
    private var lowsSize = 0
    private var cachedLows = Lows.EMPTY
    private var cachedLowsNs = 0L

    // Session stuff: when the first present happened, along w/ the running frame count;
    // average FPS is frames / (last-first). The first present is the first sample's time minus its delta.
    private var sessionStartNs = 0L
    private var sessionFrames = 0L

    // Times of recent frames slower than SLOW_NS.
    private val slowTimes = LongArray(SLOW_FRAMES)
    private var slowHead = 0
    private var slowSize = 0

    // Frame time (ms) derived from the current fps, treating anything below 1 FPS as 1 FPS.
    fun frametimeMs(): Float = 1000f / fps.coerceAtLeast(1f)

    // Snapshot of the frametime ring: writes ms/slot oldest-first into out[i] and returns
    // the total number of frames written
    @Synchronized
    fun graph(out: FloatArray): Long {
        for (i in 0 until GRAPH_FRAMES) out[i] = graph[(graphHead + i) % GRAPH_FRAMES]
        return graphFrames
    }

    /**
     * Unwritten slots hold 0, so the min is 0 until GRAPH_FRAMES frames have been graphed.
     */
    @Synchronized fun graphMinMs(): Float = graph.min()
    @Synchronized fun graphMaxMs(): Float = graph.max()

    /**
     * lastPresentNs also advances on pause deltas, while sessionFrames doesn't count them. Paused
     * time therefore stays in the divisor.
     */
    @Synchronized fun averageFps(): Float = if (sessionFrames >= 2 && lastPresentNs > sessionStartNs)
            (sessionFrames * 1e9 / (lastPresentNs - sessionStartNs)).toFloat()
        else 0f

    @Synchronized fun sessionSeconds(nowNs: Long): Float =
        if (sessionStartNs == 0L) 0f else (nowNs - sessionStartNs) / 1e9f

    // Number of frames slower than SLOW_NS recorded within windowNs of nowNs, counted newest-first
    @Synchronized
    fun slowFrames(nowNs: Long, windowNs: Long): Int {
        var n = 0
        for (i in 0 until slowSize) {
            // Walks newest-first and stops at the first frame outside the window. This relies on
            // timestamps never decreasing.
            val slot = ((slowHead - 1 - i) + SLOW_FRAMES) % SLOW_FRAMES
            if (nowNs - slowTimes[slot] > windowNs) break
            n++
        }
        return n
    }

    // The frametime percentiles, over the last LOWS_FRAMES. The window is copied under the
    // lock and the O(n log n) sort runs outside it; the result is cached for LOWS_RECOMPUTE_NS
    fun lows(nowNs: Long): Lows {
        val snapshot: LongArray
        synchronized(this) {  // cached — don't sort anything
            // A computed result is always a new instance, never Lows.EMPTY, so EMPTY here means
            // "nothing cached yet". Fewer than 2 samples returns EMPTY uncached, so those calls
            // keep re-checking.
            if (cachedLows != Lows.EMPTY && nowNs - cachedLowsNs < LOWS_RECOMPUTE_NS) return cachedLows
            val n = lowsSize
            if (n < 2) return Lows.EMPTY
            val window = LongArray(n)
            // The oldest sample sits n slots behind the head. Before the ring fills, head == n and
            // start is 0.
            val start = (lowsHead - n + LOWS_FRAMES) % LOWS_FRAMES
            for (i in 0 until n) window[i] = lowsRing[(start + i) % LOWS_FRAMES]
            snapshot = window
        }
        // The ring may change while sorting; the result reflects the copied window.
        snapshot.sort()

        val result = Lows(
            low1Fps = lowsAt(snapshot, 0.99),
            low01Fps = lowsAt(snapshot, 0.999),
            low001Fps = lowsAt(snapshot, 0.9999),
        )
        synchronized(this) { cachedLows = result; cachedLowsNs = nowNs }
        return result
    }

    // FPS at percentile `rank` of 'sorted', using the nearest rank; 0 for a zero sample
    private fun lowsAt(sorted: LongArray, rank: Double): Float {
        // Sorted ascending, so high ranks are the slowest frames. With a full window of 8192, rank
        // 0.99 gives 0.99 × 8191 = 8109.09, so index 8109.
        val i = (rank * (sorted.size - 1)).roundToInt().coerceIn(0, sorted.size - 1)
        return if (sorted[i] > 0) (1e9 / sorted[i]).toFloat() else 0f
    }

    // Records one present: its delta from the previous present and its timestamp
    @Synchronized
    fun add(frametimeNs: Long, timeNs: Long) {
        if (frametimeNs <= 0) return
        if (lastPresentNs != 0L) {  // the first present after a reset isn't graphed
            graph[graphHead] = frametimeNs / 1e6f
            graphHead = (graphHead + 1) % GRAPH_FRAMES
            graphFrames++
        }

        // After a reset lastFpsUpdateNs is 0, so the first present re-derives fps to 0 and starts
        // the first period. Later, 30 frames over 0.5 s give 60 FPS.
        val dt = timeNs - lastFpsUpdateNs
        if (dt >= FPS_PERIOD_NS) {
            fps = (framesSinceUpdate * 1e9 / dt).toFloat()
            framesSinceUpdate = 0
            lastFpsUpdateNs = timeNs
            fpsUpdates++
        }

        lastPresentNs = timeNs
        // Counted after the check, so the frame that triggers a re-derive belongs to the next
        // period.
        framesSinceUpdate++

        // deltas of PAUSE_NS or more are pauses, not frames
        if (frametimeNs < PAUSE_NS) {
            lowsRing[lowsHead] = frametimeNs
            lowsHead = (lowsHead + 1) % LOWS_FRAMES
            if (lowsSize < LOWS_FRAMES) lowsSize++
            if (sessionStartNs == 0L) sessionStartNs = timeNs - frametimeNs
            sessionFrames++

            if (frametimeNs > SLOW_NS) {            // a slow frame, remember when
                slowTimes[slowHead] = timeNs
                slowHead = (slowHead + 1) % SLOW_FRAMES
                if (slowSize < SLOW_FRAMES) slowSize++
            }
        }

        count++
    }

    @Synchronized
    fun reset() {
        graph.fill(0f)
        graphHead = 0
        graphFrames = 0
        lastPresentNs = 0L
        lastFpsUpdateNs = 0L
        framesSinceUpdate = 0
        fps = 0f
        lowsHead = 0
        lowsSize = 0
        cachedLows = Lows.EMPTY
        cachedLowsNs = 0L
        sessionStartNs = 0L
        sessionFrames = 0L
        slowHead = 0
        slowSize = 0
        // Bumped so readers watching count see the reset even when no frame follows.
        count = count + 1
    }

    // Frame rates at the 1%, 0.1% and 0.01% slowest frames of the sliding window.
    class Lows(val low1Fps: Float, val low01Fps: Float, val low001Fps: Float) {
        companion object { val EMPTY = Lows(0f, 0f, 0f) }
    }

    companion object {
        const val GRAPH_FRAMES = 200
        const val GRAPH_MAX_MS = 50f
        // How often the FPS *number* may change. fps itself re-derives on this time period.
        const val FPS_PERIOD_NS = 500_000_000L

        // Lows window, in frames.
        const val LOWS_FRAMES = 8192
        private const val PAUSE_NS = 1_000_000_000L   // a delta this long is a pause, not a frame
        // A frame this long is a stutter (~1/30s).
        const val SLOW_NS = 33_333_334L
        private const val SLOW_FRAMES = 2048

        private const val LOWS_RECOMPUTE_NS = 250_000_000L
    }
}

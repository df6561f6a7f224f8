package com.taldevik.launcher.session

import android.content.Context
import android.os.Build
import android.os.PerformanceHintManager
import android.os.PowerManager
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.taldevik.launcher.gpu.SocNames
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File

/**
 * Holds a [PerformanceHintManager] session for the busiest threads of the busiest
 * processes on Snapdragon 8 Elite.
 *
 * Threads are chosen from measured CPU use; only the processes in [NOT_GAMES] are
 * never considered.
 */
object GameThreadHints {

    private const val TAG = "GameThreadHints"

    private val SOCS = setOf("CQ8725S", "SM8750", "SM8750P")

    // Utilisation a thread needs to get boosted.
    private const val ENTER = 0.60
    private const val LEAVE = 0.15 // hysteresis so a thread doesn't flap between states
    private const val TARGET_NS = 10_000_000L
    private const val REPORT_MS = 50L
    private const val MAX_THREADS = 2 // at most this many threads are boosted at once
    private const val SCAN_EVERY = 20 // rescan /proc once a second (every 20th report)

    private const val PACE_WINDOW_S = 3 // seconds of frame counts the pace is judged over
    private const val PACE_TOLERANCE = 0.08
    // Processes never treated as the game.
    private val NOT_GAMES = setOf("steam", "steamwebhelper")
    private const val PACE_LEAVE_S = 10 // seconds of held pace after which the boost is dropped
    // Number of busiest processes whose threads are sampled.
    private const val TOP_PROCESSES = 3

    private var worker: Thread? = null

    /** Start watching if enabled and supported; otherwise do nothing. Returns a status line. */
    @Synchronized
    fun start(context: Context): String {
        if (!SessionPrefs.gameThreadHints(context)) return "game thread hints: off"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            !supported(SocNames.model())
        ) return "game thread hints: Snapdragon 8 Elite only"
        val hm = context.getSystemService(PerformanceHintManager::class.java)
            ?: return "game thread hints: no PerformanceHintManager"
        val power = context.getSystemService(PowerManager::class.java) ?: return "game thread hints: no PowerManager"
        worker?.interrupt()
        worker = Thread({ run(hm, power) }, "game-thread-hints")
            .apply { isDaemon = true; start() }
        return "game thread hints: watching"
    }

    @Synchronized
    fun stop() {
        worker?.interrupt()
        worker = null
    }

    private fun run(hm: PerformanceHintManager, power: PowerManager) {
        val scanner = Scanner()
        var boosted = emptySet<Int>()
        var session: PerformanceHintManager.Session? = null
        val fps = ArrayDeque<Long>() // game frame counts, one per scan; fps = (newest - oldest) / gaps
        var step = 0
        var paced = 0 // consecutive scans on pace
        fun update(tids: Set<Int>) {
            // The old session is closed before a new one is created; an empty set leaves no
            // session.
            session?.close()
            session = null
            val created = if (tids.isEmpty()) null else try {
                hm.createHintSession(tids.toIntArray(), TARGET_NS)
            } catch (e: RuntimeException) {
                Log.w(TAG, "createHintSession", e)
                null
            }
            session = created
            boosted = if (created == null) emptySet() else tids
        }

        try {
            while (!Thread.currentThread().isInterrupted) {
                // The first pass scans immediately because step starts at 0.
                if (step++ % SCAN_EVERY == 0) {
                    val samples = scanner.sample()
                    fps.addLast(WaylandCompositor.gameFrameCount())
                    if (fps.size > PACE_WINDOW_S + 1) fps.removeFirst()
                    // With a single count this is 0; counts 0, 60, 120, 180 give 180 / 3 = 60 fps
                    // per scan gap.
                    val measured = (fps.last() - fps.first()).toDouble() / (fps.size - 1).coerceAtLeast(1)
                    // Pace is judged only once the window holds PACE_WINDOW_S + 1 counts.
                    val onPace = fps.size > PACE_WINDOW_S && holdsPace(measured, SessionState.refreshHz.toDouble())
                    paced = if (onPace) paced + 1 else 0
                    // No boost on battery saver, at critical thermal status or once the game
                    // has held pace long enough; while on pace only boosted threads may stay.
                    val wanted: Set<Int> = when {
                        power.isPowerSaveMode || power.currentThermalStatus >= PowerManager.THERMAL_STATUS_CRITICAL ->
                            emptySet()
                        // The boost stays dropped while pace holds, since paced keeps growing
                        // until a scan misses pace.
                        paced >= PACE_LEAVE_S -> emptySet()
                        // No new threads join while on pace; boosted ones leave once under LEAVE.
                        onPace -> pick(boosted, samples.filterKeys { it in boosted })
                        else -> pick(boosted, samples)
                    }
                    if (wanted != boosted) {
                        update(wanted)
                        // After update, boosted is empty when the session could not be created,
                        // and the next scan retries.
                        val what = if (boosted.isEmpty() && wanted.isNotEmpty()) "no session for " else "boosting "
                        val desc = wanted.joinToString {
                            "${readName("/proc/$it/comm")}/$it ${((samples[it] ?: 0.0) * 100).toInt()}%"
                        }.ifEmpty { "nothing" }
                        Log.i(TAG, "$what$desc (game ${measured.toInt()} fps" +
                            (if (onPace) ", holding pace" else "") + ")")
                    }
                }
                // Reporting 15 ms against a 10 ms target marks every period as overrun, so the
                // session keeps asking for more CPU.
                session?.reportActualWorkDuration(TARGET_NS * 3 / 2)
                Thread.sleep(REPORT_MS)
            }
        } catch (e: InterruptedException) {
            // expected
        } catch (e: Throwable) {
            Log.w(TAG, "stopped", e)
        } finally {
            session?.close()
        }
    }

    internal fun supported(soc: String) = SocNames.normalizedModel(soc) in SOCS

    /** True when [fps] is within [PACE_TOLERANCE] of refresh / n for some n in 1..4. */
    internal fun holdsPace(fps: Double, refreshHz: Double): Boolean {
        if (fps < 10 || refreshHz <= 0.0) return false
        // With 120 Hz and n = 2 this accepts 55.2 to 64.8 fps, as the tolerance scales with the
        // divided rate.
        return (1..4).any { kotlin.math.abs(fps - refreshHz / it) < PACE_TOLERANCE * refreshHz / it }
    }

    /** Which threads to hold a boost for. A boosted thread leaves only once it drops
     *  below LEAVE (not ENTER), so a thread hovering near the threshold stays. */
    internal fun pick(boosted: Set<Int>, busy: Map<Int, Double>): Set<Int> = busy
        .filter { (tid, util) -> util >= if (tid in boosted) LEAVE else ENTER }
        .entries.sortedWith(compareByDescending<Map.Entry<Int, Double>> { it.key in boosted }.thenByDescending { it.value })
        .take(MAX_THREADS)
        .map { it.key }
        .toSet()

    /** Samples how busy each thread of the busiest processes is. */
    private class Scanner {
        private val self = android.os.Process.myPid()
        private val hz = Os.sysconf(OsConstants._SC_CLK_TCK).toDouble()
        private var lastProcess = HashMap<Int, Long>()
        private var lastThread = HashMap<Int, Long>()
        // Previous utilisation per thread, averaged with the next sample.
        private var lastBusy = HashMap<Int, Double>()
        private var lastNs = 0L

        /** tid -> blended utilisation (CPU-seconds per wall-second) for the busiest processes' threads. */
        fun sample(): Map<Int, Double> {
            val now = System.nanoTime()
            val wallS = (now - lastNs) / 1e9
            lastNs = now
            val processTicks = HashMap<Int, Long>()
            for (entry in File("/proc").list() ?: emptyArray()) {
                val pid = entry.toIntOrNull() ?: continue
                processTicks[pid] = cpuTicks("/proc/$pid/stat") ?: continue
            }
            val busy = processTicks
                .map { (pid, ticks) -> pid to ticks - (lastProcess[pid] ?: ticks) }
                .filter { (pid, delta) -> delta > 0 && pid != self }
                .sortedByDescending { it.second }
                .asSequence()
                .filter { readName("/proc/${it.first}/comm") !in NOT_GAMES }
                .take(TOP_PROCESSES)
                .toList()
            lastProcess = processTicks

            val threadTicks = HashMap<Int, Long>()
            val utilisation = HashMap<Int, Double>()
            for ((pid, _) in busy) {
                for (entry in File("/proc/$pid/task").list() ?: emptyArray()) {
                    val tid = entry.toIntOrNull() ?: continue
                    val ticks = cpuTicks("/proc/$pid/task/$tid/stat") ?: continue
                    threadTicks[tid] = ticks
                    // A thread without ticks from the previous scan gets no utilisation yet.
                    val prev = lastThread[tid] ?: continue
                    val instant = (ticks - prev) / hz / wallS
                    // A thread missing from the last result is averaged with 0, so a fully busy
                    // newcomer scores 0.5 and needs another busy scan to pass ENTER.
                    utilisation[tid] = (instant + (lastBusy[tid] ?: 0.0)) / 2
                }
            }
            // Only threads of the current busiest processes are kept, so a process that leaves the
            // top list loses its thread history.
            lastThread = threadTicks
            lastBusy = utilisation
            return utilisation
        }

        private fun cpuTicks(path: String): Long? = try {
            val line = File(path).readText()
            // The command name inside the parentheses may itself hold spaces or ')', so fields are
            // split only after the last ')' and the space after it; fields[0] is then the state.
            val fields = line.substring(line.lastIndexOf(')') + 2).split(' ')
            fields[11].toLong() + fields[12].toLong() // stat(5) fields 14+15: utime, stime
        } catch (_: Exception) {
            null
        }
    }

    private fun readName(path: String) = try { File(path).readText().trim() } catch (_: Exception) { "?" }
}

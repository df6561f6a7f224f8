package com.taldevik.launcher.session

import kotlin.math.abs

/**
 * ContentCadence decides the session's live display rate from measured
 * content rates [note]d interval after interval: when the measured rate sits
 * on a divisor of a panel rate for a few consecutive intervals, [rate] is
 * engaged at that rate; once enough intervals miss it, it returns to 0
 * (the panel's own rate).
 */
class ContentCadence {

    companion object {
        /** Measured rates below this are not snapped. */
        private const val MIN_FPS = 20

        /** The largest divisor tried against each panel rate. */
        private const val MAX_DIVISOR = 6

        /**
         * Consecutive intervals on the same rate required for the FIRST
         * engagement of that rate: every time an engaged rate is released
         * [reengage] doubles the count required to engage it again (capped at
         * MAX_ENGAGE_SAMPLES).
         */
        const val ENGAGE_SAMPLES = 3

        /** Consecutive intervals off the engaged rate required to release it. */
        const val RELEASE_SAMPLES = 3

        const val MAX_ENGAGE_SAMPLES = 30

        /** The ladder rate (a panel rate divided by 1..MAX_DIVISOR) within 1 of
         *  the measured fps, the nearest one when several are, or 0. */
        fun snap(fps: Int, panelRates: IntArray): Int {
            if (fps < MIN_FPS) return 0
            // Example with panel rates {120, 90}: fps 44 gives 45 (90/2), fps 30 gives 30 (120/4
            // or 90/3), and fps 19 gives 0.
            var best = 0
            for (rate in panelRates) {
                for (n in 1..MAX_DIVISOR) {
                    // Only exact divisors count. 90 is never divided by 4, so it adds no rung near
                    // 22.
                    if (rate % n != 0) continue
                    val q = rate / n
                    if (abs(q - fps) > 1) continue
                    // Several near divisors: the smallest distance wins, the
                    // higher rate winning a tie.
                    if (best == 0) {
                        best = q
                        continue
                    }
                    val dq = abs(q - fps)
                    val db = abs(best - fps)
                    if (dq < db || (dq == db && q > best)) best = q
                }
            }
            return best
        }
    }

    /** The engaged cadence rate, or 0 when the panel runs at its own rate. */
    var rate: Int = 0
        private set

    private var candidate = 0
    private var streak = 0
    private var misses = 0

    /** Released rate → the streak length required to engage it again: starts at
     *  ENGAGE_SAMPLES and doubles on every release (capped at MAX_ENGAGE_SAMPLES). */
    private val reengage = HashMap<Int, Int>()

    /**
     * Records one measured interval ([panelRates]: the panel's mode rates) and
     * reports whether [rate] changed. One odd interval neither engages (it
     * restarts the candidate's streak) nor releases (isolated misses never
     * accumulate); each side needs sustained agreement.
     */
    fun note(fps: Int, panelRates: IntArray): Boolean {
        // A zero reading counts as a miss while engaged, and clears the candidate while not
        // engaged.
        val token = snap(fps, panelRates)
        val current = rate
        // Example engaged at 30: three consecutive intervals off 30 release it. Its bar then rises
        // from 3 to 6, later to 12 and 24, and stays at 30.
        if (current != 0) {
            if (token == current) {
                misses = 0
                return false
            }
            // Miss tally: consecutive intervals off the engaged rate.
            if (++misses < RELEASE_SAMPLES) return false
            // Engaging THIS rate again must now wait longer; capped so it
            // stays reachable.
            reengage[current] = minOf((reengage[current] ?: ENGAGE_SAMPLES) * 2, MAX_ENGAGE_SAMPLES)
            // Back to the panel rate; the new reading is seeded as the first
            // sample of a fresh streak.
            rate = 0
            candidate = token
            // Seeded at 1, so a steady new rate at the normal bar engages after two more
            // intervals.
            streak = if (token > 0) 1 else 0
            misses = 0
            return true
        }
        // Streak tally: each rate is engaged against its own — possibly
        // escalated — bar.
        if (token != 0 && token == candidate) {
            streak++
            if (streak >= (reengage[token] ?: ENGAGE_SAMPLES)) {
                rate = token
                misses = 0
                return true
            }
            return false
        }
        candidate = token
        // A zero reading leaves no candidate, so a run of unsnappable intervals never engages.
        streak = if (token > 0) 1 else 0
        return false
    }

    /** The page is gone: back to the panel rate. True iff it was engaged. */
    fun reset(): Boolean {
        // reengage is not cleared, so escalated bars outlast reset().
        val changed = rate != 0
        rate = 0
        candidate = 0
        streak = 0
        misses = 0
        return changed
    }
}

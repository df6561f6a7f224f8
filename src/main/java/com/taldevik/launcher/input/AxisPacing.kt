package com.taldevik.launcher.input

/**
 * Paces writes: axis-only events are spaced at least [intervalMs] apart, and a
 * single hold can be armed until a due time. Not thread-safe.
 *
 * @param intervalMs the minimum spacing between two axis-only writes.
 */
class AxisPacing(private val intervalMs: Long) {
    private var lastWriteAt = 0L
    private var written = false
    private var heldUntil = Long.MIN_VALUE

    /**
     * The time the next event becomes due. An axis-only event landing inside the
     * spacing window gets pushed out to its edge; other events are due at [now].
     */
    fun dueAt(now: Long, axesOnly: Boolean): Long {
        // Before the first write there is nothing to space from. Non-axis events are never
        // delayed. Example: intervalMs 16 and a last write at 100 make an axis event at 105 due at
        // 116.
        if (!axesOnly || !written || now - lastWriteAt >= intervalMs) return now
        return lastWriteAt + intervalMs
    }

    /** Records a write. */
    fun wrote(at: Long) {
        lastWriteAt = at
        written = true
    }

    /**
     * Arms the hold until [due]. Returns `false` — and does nothing — when one
     * is already armed.
     */
    fun hold(due: Long): Boolean {
        if (heldUntil != NOT_HELD) return false
        heldUntil = due
        return true
    }

    /** Whether the hold's release has come due, which is what discards [heldUntil]. */
    fun release(now: Long): Boolean {
        // Fires once, at or after the due time; a second call returns false.
        if (heldUntil == NOT_HELD || now < heldUntil) return false
        heldUntil = NOT_HELD
        return true
    }

    /** Drops the hold; `false` when none was armed. */
    fun cancel(): Boolean {
        if (heldUntil == NOT_HELD) return false
        heldUntil = NOT_HELD
        return true
    }

    companion object {
        /**
         * Long.MIN_VALUE marks "no hold", so hold due times must be above it.
         */
        private const val NOT_HELD = Long.MIN_VALUE

        /** Whether a change from [before] to [after] keeps the axis moving: unchanged, or nonzero on both sides. */
        @JvmStatic
        fun keepsMoving(before: Int, after: Int): Boolean = before == after || (before != 0 && after != 0)
    }
}

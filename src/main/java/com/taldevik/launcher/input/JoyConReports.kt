package com.taldevik.launcher.input

/**
 * Splits Joy-Con IMU reports into samples.
 *
 * The order of samples within a report is inferred from samples that repeat between
 * consecutive reports; repeated samples are dropped and the time since the previous report
 * is spread over the remaining ones.
 */
class JoyConReports {
    class Sample(val accel: FloatArray, val gyro: FloatArray, val dt: Float)

    private var previousFirst: FloatArray? = null
    private var previousLast: FloatArray? = null
    private var previousSample: FloatArray? = null
    private var previousAt = 0L
    private var pendingAt = 0L
    private val pending = ArrayList<FloatArray>(4)
    // Negative means the current report is oldest first; positive means newest first.
    private var order = NEWEST_FIRST_START

    val size: Int get() = pending.size

    /**
     * Adds one raw sample. [arrivalNs] is the delivery time of its report; only the first
     * sample of a report sets the report's time.
     */
    fun add(accel: FloatArray, gyro: FloatArray, arrivalNs: Long) {
        // Only the first sample after a flush sets the report time.
        if (pending.isEmpty()) pendingAt = arrivalNs
        // The values are copied into six floats, so the caller may reuse its arrays.
        pending.add(floatArrayOf(accel[0], accel[1], accel[2], gyro[0], gyro[1], gyro[2]))
    }

    fun flush(): List<Sample> {
        if (pending.isEmpty()) return emptyList()
        val first = pending.first()
        val last = pending.last()
        if (pending.size > 1) {
            val seenFirst = previousFirst
            val seenLast = previousLast
            when {
                // The previous newest equals this report's last sample, evidence of newest-first.
                // The count is clamped to ±20, so a flip needs at most 21 opposing reports.
                seenFirst != null && seenFirst.contentEquals(last) ->
                    order = (order + 1).coerceAtMost(ORDER_LIMIT)
                seenLast != null && seenLast.contentEquals(first) ->
                    order = (order - 1).coerceAtLeast(-ORDER_LIMIT)
            }
        }
        // From here on, samples are oldest first. Zero counts as newest-first.
        val current = if (order >= 0) pending.asReversed() else pending
        val fresh = ArrayList<FloatArray>(current.size)
        // Repeats of the previous report's newest sample, and back-to-back repeats, are dropped.
        var before: FloatArray? = previousSample
        for (sample in current) {
            if (before == null || !before.contentEquals(sample)) fresh.add(sample)
            before = sample
        }
        // If every sample repeats, keep the newest one so the time base still advances.
        val selected = fresh.ifEmpty { listOf(current.last()) }
        val previousAt = previousAt
        // The first report gets dt 0.
        val arrivalStep = if (previousAt == 0L) {
            0f
        } else {
            ((pendingAt - previousAt).coerceAtLeast(0L) * 1e-9f / selected.size)
                .coerceAtMost(MAX_STEP_S)
        }
        val samples = selected.map {
            Sample(it.copyOfRange(0, 3), it.copyOfRange(3, 6), arrivalStep)
        }
        // Stored in arrival order, matching how the next report's first and last are compared.
        previousFirst = first
        previousLast = last
        // The newest sample is kept even when it was a dropped repeat.
        previousSample = current.last()
        this.previousAt = pendingAt
        pending.clear()
        return samples
    }

    internal companion object {
        const val SAMPLES_PER_REPORT = 3
        private const val ORDER_LIMIT = 20
        private const val NEWEST_FIRST_START = 2
        private const val MAX_STEP_S = 0.05f
    }
}

package com.taldevik.launcher.ui

import kotlin.collections.ArrayDeque

/** A fixed-capacity rolling series — old samples fall off the front. */
class History(private val capacity: Int) {
    private val values = ArrayDeque<Float>(capacity)
    private val times = ArrayDeque<Long>(capacity)

    fun add(value: Float, atMs: Long = 0) {
        // Capacity must be positive: at 0 the empty deque's removeFirst throws. Values and times
        // are dropped together so their indices stay aligned.
        if (values.size == capacity) {
            values.removeFirst()
            times.removeFirst()
        }
        values.addLast(value)
        times.addLast(atMs)
    }
    fun snapshot(): List<Float> = values.toList()
    /** The seconds the snapshot spans, oldest to newest sample, rounded;
     * 0 when the oldest sample has no timestamp. */
    fun spanSeconds(): Int {
        val first = times.firstOrNull()?.takeIf { it > 0 } ?: return 0
        // Adding 500 rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
        return ((times.last() - first + 500) / 1000).toInt()
    }
}

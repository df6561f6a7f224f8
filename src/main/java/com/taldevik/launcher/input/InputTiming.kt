/*
 * Records elapsed nanoseconds between begin and end into a 4096-slot ring while enabled, and
 * reports percentiles in microseconds. count keeps growing past capacity, so only the last 4096
 * samples are retained.
 */
package com.taldevik.launcher.input

import java.util.Locale

internal object InputTiming {
  @JvmField
  @Volatile
  var enabled = false
  private val samples = LongArray(4096)
  private var next = 0
  private var count = 0L

  @JvmStatic
  fun begin() = if (enabled) System.nanoTime() else 0L

  @JvmStatic
  fun end(started: Long) {
    // A start of 0 means timing was off when begin ran, so turning it on mid-call records nothing.
    if (started == 0L) return
    val elapsed = System.nanoTime() - started
    synchronized(this) {
      samples[next] = elapsed
      next = (next + 1) % samples.size
      count++
    }
  }

  @Synchronized
  fun reset() {
    count = 0L
    next = 0
    samples.fill(0L)
  }

  @Synchronized
  fun report(): String {
    val retained = minOf(count, samples.size.toLong()).toInt()
    if (retained == 0) return "No input samples"
    val sorted = samples.copyOf(retained).sortedArray()

    // Example: with 100 retained samples, p95 uses index (99 × 0.95) = 94.05, truncated to 94.
    // Dividing by 1000 converts nanoseconds to microseconds.
    fun percentile(value: Double) = sorted[((retained - 1) * value).toInt()] / 1_000.0
    return String.format(
      Locale.ROOT,
      "Dispatch to publication (µs): p50 %.1f, p95 %.1f, p99 %.1f; %d samples, last %d retained",
      percentile(0.50),
      percentile(0.95),
      percentile(0.99),
      count,
      retained,
    )
  }
}

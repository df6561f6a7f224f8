package com.taldevik.launcher.session

import android.util.Log

/**
 * GPU clock in MHz read from the GPU cycle counter through the native
 * `gpuclock` library. [open] returns null, with the reason kept in
 * [status], when no usable reading is available.
 */
object KgslClock {
    private const val TAG = "SessionService"

    /** Sample code for a reading outside the accepted range. */
    const val RANGE_CHECK_FAILED = -1000

    /** Sample code returned by a closed sampler. */
    private const val CLOSED = -9

    private val loaded by lazy {
        runCatching { System.loadLibrary("gpuclock") }
            .onFailure { Log.w(TAG, "hud: gpuclock library: $it") }
            .isSuccess
    }

    /** The last open status string, "not tried" until the first open. */
    @Volatile
    var status: String = "not tried"

    /**
     * Opens the cycle-counter sampler, or returns null when the counter is
     * unavailable or gives no usable reading.
     */
    fun open(): Sampler? {
        if (!loaded) {
            status = "gpuclock library did not load"
            return null
        }
        val error = IntArray(1)
        // A throw from the native call counts as handle 0, leaving error[0] at 0.
        val handle = runCatching { nativeOpen(error) }.getOrDefault(0L)
        if (handle == 0L) {
            status = "open failed: ${KgslErrors.describe(error[0])}"
            Log.i(TAG, "hud: no GPU clock from the cycle counter (open error ${error[0]})")
            return null
        }
        val sampler = Sampler(handle)
        // Take up to three samples and keep the first positive one; the last
        // failing code explains a miss.
        var sampleError = 0
        // Stops at the first positive sample. With samples -1000 then 600, mhz is 600 and no third
        // sample is taken. If all three fail, sampleError holds the last code.
        val mhz =
            (0 until 3).firstNotNullOfOrNull {
                sampleError = sampler.sample()
                sampleError.takeIf { it > 0 }
            }
        if (mhz == null) {
            status = "no usable reading: ${KgslErrors.describe(sampleError)}"
            Log.i(TAG, "hud: GPU cycle counter gave no usable reading ($sampleError)")
            // Closed here because the caller gets null and has no handle to release.
            sampler.close()
            return null
        }
        // The returned sampler has already taken one to three samples.
        status = "working ($mhz MHz at start)"
        Log.i(TAG, "hud: GPU clock from the cycle counter ($mhz MHz now)")
        return sampler
    }

    /** A native cycle-counter sampler handle. */
    class Sampler(
        private var handle: Long,
    ) : AutoCloseable {
        /** @return the current clock in MHz, or null for a non-positive sample. */
        @Synchronized
        fun mhz(): Int? {
            // sample() is also synchronized on this object; the lock is reentrant, so the nested
            // call does not block.
            val hz = sample()
            return hz.takeIf { it > 0 }
        }

        /** Raw sample: MHz when positive, otherwise an error code
         * ([CLOSED] once the sampler is closed). */
        @Synchronized
        fun sample(): Int = if (handle == 0L) CLOSED else nativeSample(handle)

        /** Idempotent. */
        @Synchronized
        override fun close() {
            if (handle != 0L) nativeClose(handle)
            // After this, sample() returns CLOSED and never reaches native code.
            handle = 0L
        }
    }

    @JvmStatic
    private external fun nativeOpen(error: IntArray): Long

    @JvmStatic
    private external fun nativeSample(handle: Long): Int

    @JvmStatic
    private external fun nativeClose(handle: Long)
}

package com.taldevik.launcher.session

import android.util.Log

/**
 * GPU busy counters read from the kgsl memstore through the native
 * `gpuclock` library. [open] returns null, with the reason kept in
 * [status], when the library or the memstore reader is unavailable.
 */
object KgslBusy {
    private const val TAG = "SessionService"

    /** The reader tracks ringbuffer stamps. */
    const val MODE_RINGBUFFER = 1

    /** The reader tracks per-context stamps. */
    const val MODE_CONTEXTS = 2

    /**
     * Lazy, so the library load is tried once per process; a failure is logged and leaves this
     * false for good.
     */
    private val loaded by lazy {
        runCatching { System.loadLibrary("gpuclock") }
            .onFailure { Log.w(TAG, "hud: gpuclock library: $it") }
            .isSuccess
    }

    /** The last open status string, "not tried" until the first open. */
    @Volatile
    var status: String = "not tried"

    /**
     * Opens the memstore reader, or returns null when busy detection is
     * unavailable here.
     */
    fun open(): Reader? {
        if (!loaded) {
            status = "gpuclock library did not load"
            return null
        }
        val error = IntArray(1)
        // runCatching also turns a throw from the native call into handle 0; error[0] then stays 0
        // and reads "no error code".
        val handle = runCatching { nativeOpen(error) }.getOrDefault(0L)
        if (handle == 0L) {
            status = "open failed: ${KgslErrors.describe(error[0])}"
            Log.i(TAG, "hud: no GPU load from the kgsl memstore (open error ${error[0]})")
            return null
        }
        val reader = Reader(handle)
        // Any mode other than MODE_CONTEXTS, including 0 from a failed query, is reported as
        // ringbuffer stamps.
        status =
            if (reader.mode == MODE_CONTEXTS) {
                "per-context stamps (hardware-scheduled kernel)"
            } else {
                "ringbuffer stamps"
            }
        Log.i(TAG, "hud: kgsl memstore reader uses $status")
        return reader
    }

    /** A native memstore reader handle. */
    class Reader(
        private var handle: Long,
    ) : AutoCloseable {
        /** [MODE_RINGBUFFER] or [MODE_CONTEXTS], or 0 when the handle was
         * zero or the native mode query failed at construction. */
        val mode: Int =
            if (handle != 0L) {
                // Queried once here; a throw yields 0 rather than failing construction.
                runCatching { nativeMode(handle) }.getOrDefault(0)
            } else {
                0
            }

        /** Switches the native reader on or off; no-op once closed. */
        @Synchronized
        fun run(on: Boolean) {
            // Synchronized with close, so no native call can run on a handle while it is being
            // closed.
            if (handle != 0L) nativeRun(handle, on)
        }

        /**
         * Reads the three raw counters. Null when the handle is closed or
         * the native read fails.
         */
        @Synchronized
        fun counts(): LongArray? {
            if (handle == 0L) return null
            // A fresh array per read, so a returned result is never overwritten by a later read.
            val out = LongArray(3)
            return if (nativeRead(handle, out)) out else null
        }

        /** Idempotent. */
        @Synchronized
        override fun close() {
            if (handle != 0L) nativeClose(handle)
            // Zeroing makes a second close a no-op and turns later run and counts into no-ops.
            handle = 0L
        }
    }

    /**
     * JvmStatic makes each external a static method of the KgslBusy class for JNI binding.
     */
    @JvmStatic
    private external fun nativeOpen(error: IntArray): Long

    @JvmStatic
    private external fun nativeMode(handle: Long): Int

    @JvmStatic
    private external fun nativeRead(
        handle: Long,
        out: LongArray,
    ): Boolean

    @JvmStatic
    private external fun nativeRun(
        handle: Long,
        on: Boolean,
    )

    @JvmStatic
    private external fun nativeClose(handle: Long)
}

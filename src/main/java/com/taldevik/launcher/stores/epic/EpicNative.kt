/*
 * Exposes the Epic store engine to Kotlin as JSON-in/JSON-out calls, raw byte fetches, uploads,
 * manifest inspection and long-running installs. Each public call first passes through ready(),
 * which loads the native library and configures it once. Calls then go to StoresNative.engine when
 * one exists and fall back to this object's JNI functions otherwise. Failures and non-JSON replies
 * come back as null, except install, which always returns an InstallOutcome. install blocks the
 * caller until the native side reports completion through the listener.
 */
package com.taldevik.launcher.stores.epic

import android.util.Log
import com.taldevik.launcher.stores.StoresNative
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** Bridge to the native Epic engine. */
object EpicNative {
    private const val TAG = "EpicNative"

    /** Interface for install events from native code. */
    interface InstallListener {
        fun onStatus(text: String)
        fun onProgress(written: Long, total: Long, files: Int, filesTotal: Int)
        fun onCheck(doneBytes: Long, totalBytes: Long, files: Int, filesTotal: Int)
        fun onInstall(done: Long, total: Long, files: Int, filesTotal: Int)
        fun onSizes(pendingBytes: Long, diskBytes: Long)
        fun onLog(line: String)
        fun beforeReplace(): Boolean
        fun onComplete(success: Boolean, cancelled: Boolean, error: String, result: String)
    }

    /** Outcome of an install operation. */
    class InstallOutcome(
        val success: Boolean,
        val cancelled: Boolean,
        val error: String,
        val result: org.json.JSONObject?,
    )

    /** True once the engine is available; calls degrade to null otherwise. */
    fun ready(): Boolean {
        /**
         * If the shared native library cannot be loaded, nothing is configured and every public
         * call here returns null or a failure outcome.
         */
        if (!StoresNative.ensureLoaded()) return false
        /**
         * Double-checked locking on the volatile flag lets concurrent first callers skip the lock
         * afterwards while configuration still runs at most once.
         */
        if (!configured) {
            synchronized(this) {
                if (!configured) {
                    // Configuration only happens on the JNI path. A thrown error is logged and the
                    // flag is still set, so configuration is not retried.
                    runCatching { if (StoresNative.engine == null) nativeConfigure("0.6.9") }
                        .onFailure { Log.w(TAG, "configure: ${it.javaClass.simpleName}") }
                    configured = true
                }
            }
        }
        return true
    }

    @Volatile private var configured = false

    @JvmStatic
    private external fun nativeConfigure(appVersion: String)

    @JvmStatic
    private external fun nativeCall(op: String, request: String): String?

    @JvmStatic
    private external fun nativeFetch(op: String, request: String): ByteArray?

    @JvmStatic
    private external fun nativeSend(op: String, request: String, body: ByteArray): String?

    @JvmStatic
    private external fun nativeInspect(manifest: ByteArray, request: String): String?

    @JvmStatic
    private external fun nativeInstall(request: String, listener: InstallListener): Long

    @JvmStatic
    private external fun nativeCancel(handle: Long)

    @JvmStatic
    private external fun nativeRelease(handle: Long)

    /** Runs a small JSON-in/JSON-out engine op; null when the engine is unavailable or errors. */
    fun call(op: String, request: JSONObject = JSONObject()): JSONObject? {
        if (!ready()) return null
        // The engine object is tried first; nativeCall runs when there is no engine or it returns
        // null. Any throwable is logged by class name only and yields null.
        val out = runCatching { StoresNative.engine?.call("epic", op, request.toString()) ?: nativeCall(op, request.toString()) }
            .onFailure { Log.w(TAG, "$op: ${it.javaClass.simpleName}") }
            .getOrNull() ?: return null
        // A reply that is not a JSON object also becomes null, so callers cannot tell it apart
        // from an unavailable engine.
        return runCatching { JSONObject(out) }.getOrNull()
    }

    /** Fetches raw bytes through the engine transport. */
    fun fetch(op: String, request: JSONObject): ByteArray? {
        if (!ready()) return null
        return runCatching { StoresNative.engine?.fetch("epic", op, request.toString()) ?: nativeFetch(op, request.toString()) }
            .onFailure { Log.w(TAG, "$op: ${it.javaClass.simpleName}") }
            .getOrNull()
    }

    /** Uploads bytes through the engine transport. */
    fun send(op: String, request: JSONObject, body: ByteArray): JSONObject? {
        if (!ready()) return null
        val out = runCatching { StoresNative.engine?.send("epic", op, request.toString(), body) ?: nativeSend(op, request.toString(), body) }
            .onFailure { Log.w(TAG, "$op: ${it.javaClass.simpleName}") }
            .getOrNull() ?: return null
        return runCatching { JSONObject(out) }.getOrNull()
    }

    /** Inspects a manifest blob through the engine. Null when the engine is unavailable, errors,
     *  or the reply is not JSON. */
    fun inspect(manifest: ByteArray, request: JSONObject): JSONObject? {
        if (!ready()) return null
        // Unlike the other calls, inspection always goes through JNI and never through
        // StoresNative.engine.
        val out = runCatching { nativeInspect(manifest, request.toString()) }
            .onFailure { Log.w(TAG, "inspect: ${it.javaClass.simpleName}") }
            .getOrNull() ?: return null
        return runCatching { JSONObject(out) }.getOrNull()
    }

    /**
     * Native install, driven to completion on the calling thread. Cancellation requests a native
     * stop via [nativeCancel]; [nativeRelease] reclaims the handle.
     */
    fun install(request: JSONObject, events: InstallListener, cancelled: AtomicBoolean): InstallOutcome {
        if (!ready()) {
            return InstallOutcome(false, false, "Native Epic install failed: the store engine is not available", null)
        }
        val latch = CountDownLatch(1)
        // Single-slot holder written by the bridge on whatever thread fires onComplete; the latch
        // countdown afterwards makes the write visible to the waiting thread.
        val outcome = arrayOfNulls<InstallOutcome>(1)
        // Forwards every callback to events except onComplete, which is kept here. The caller's
        // onComplete is not invoked; the outcome is returned instead.
        val bridge: InstallListener = object : InstallListener by events {
            override fun onComplete(success: Boolean, cancelled: Boolean, error: String, result: String) {
                outcome[0] = InstallOutcome(
                    success, cancelled, error,
                    if (result.isEmpty()) null else runCatching { JSONObject(result) }.getOrNull(),
                )
                latch.countDown()
            }
        }
        // If starting the install throws, the failure outcome names only the exception class.
        val handle = runCatching { StoresNative.engine?.install("epic", request.toString(), bridge) ?: nativeInstall(request.toString(), bridge) }.getOrElse {
            return InstallOutcome(false, false, "Native Epic install failed: ${it.javaClass.simpleName}", null)
        }
        if (handle == 0L) {
            // A zero handle means nothing is running. If onComplete already fired during the start
            // call, that outcome is returned in place of the generic message.
            return outcome[0] ?: InstallOutcome(false, false, "Native Epic install failed: the install could not start", null)
        }
        try {
            var cancelRequested = false
            // Waits in 250 ms slices so the cancel flag is checked regularly. For example, a flag
            // set at 600 ms is seen after the timeout near 750 ms. Cancel is sent once, and the
            // loop keeps waiting until onComplete arrives.
            while (true) {
                // An interrupt counts as a cancel request; keep waiting for the native side to finish.
                val done = try {
                    latch.await(CANCEL_POLL_MS, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    cancelled.set(true)
                    false
                }
                if (done) break
                if (!cancelRequested && cancelled.get()) {
                    StoresNative.engine?.cancel("epic", handle) ?: nativeCancel(handle)
                    cancelRequested = true
                }
            }
        } finally {
            // The handle is released only on the JNI path, and the finally block ensures this
            // happens even if waiting throws.
            if (StoresNative.engine == null) nativeRelease(handle)
        }
        return outcome[0] ?: InstallOutcome(false, false, "Native Epic install failed: no result", null)
    }

    /**
     * Interval between cancel-flag checks while the install runs.
     */
    private const val CANCEL_POLL_MS = 250L
}

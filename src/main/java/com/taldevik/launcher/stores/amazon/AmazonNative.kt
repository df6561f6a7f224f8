package com.taldevik.launcher.stores.amazon

import android.util.Log
import com.taldevik.launcher.stores.StoresNative
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Bridge into the native Amazon Games store engine. Calls are synchronous - call
 * from background threads only.
 *
 * The native library loads through [StoresNative] like the other store engines: a
 * build without the engine simply reports [ready] = false.
 *
 * Installs report through [InstallListener]; [install] bridges that callback surface
 * onto a blocking call so a worker thread can run it while cancellation stays possible.
 */
object AmazonNative {

    private const val TAG = "AmazonNative"

    /** The message shown when the build carries no store engine. */
    const val ENGINE_MISSING = "Amazon Games: the store engine is not available"

    /**
     * Volatile so the unlocked check in ready() sees a flag set by another thread inside the lock.
     */
    @Volatile private var configured = false

    /** Loaded + configured. Calls are no-ops while false (engine absent in this build). */
    fun ready(): Boolean {
        if (!StoresNative.ensureLoaded()) return false
        // Configuration runs at most once per process: the flag is set even when nativeConfigure
        // throws, so a failed configure is logged and never retried.
        if (!configured) synchronized(this) {
            if (!configured) {
                try { if (StoresNative.engine == null) nativeConfigure("0.6.9") }
                catch (t: Throwable) { Log.w(TAG, "configure: ${t.javaClass.simpleName}") }
                configured = true
            }
        }
        return true
    }

    /** One Amazon operation by name. Returns the parsed JSON response, or null on a
     *  transport failure / when the engine is absent. Blocking. */
    fun call(op: String, request: JSONObject = JSONObject()): JSONObject? {
        if (!ready()) return null
        val raw = try { StoresNative.engine?.call("amazon", op, request.toString()) ?: nativeCall(op, request.toString()) }
        catch (t: Throwable) { Log.w(TAG, "$op: ${t.javaClass.simpleName}"); null } ?: return null
        // A response that is not valid JSON is reported as null, same as a transport failure.
        return try { JSONObject(raw) } catch (t: Throwable) { null }
    }

    /** The binary surface: request JSON in, response body bytes out. Same engine state
     *  as [call]; blocking; null on a transport failure / absent engine. */
    fun fetch(op: String, request: JSONObject): ByteArray? {
        if (!ready()) return null
        return try { StoresNative.engine?.fetch("amazon", op, request.toString()) ?: nativeFetch(op, request.toString()) }
        catch (t: Throwable) { Log.w(TAG, "$op: ${t.javaClass.simpleName}"); null }
    }

    /** Answer a question about [manifest] bytes. Blocking; null when not [ready]. */
    fun inspect(manifest: ByteArray, request: JSONObject = JSONObject()): JSONObject? {
        if (!ready()) return null
        val raw = try { nativeInspect(manifest, request.toString()) }
        catch (t: Throwable) { Log.w(TAG, "inspect: ${t.javaClass.simpleName}"); null } ?: return null
        return try { JSONObject(raw) } catch (t: Throwable) { null }
    }

    /** Everything an install reports: check and download progress; status and log
     *  lines; size figures; plus [beforeReplace], answered inline on the worker thread. */
    interface InstallListener {
        fun onProgress(done: Long, total: Long, files: Int, filesTotal: Int)
        fun onCheck(doneBytes: Long, totalBytes: Long, files: Int, filesTotal: Int)
        fun onStatus(text: String)
        fun onLog(line: String)
        fun onSizes(pendingBytes: Long, totalBytes: Long)
        fun beforeReplace(): Boolean
        fun onComplete(success: Boolean, cancelled: Boolean, error: String, result: String)
    }

    /**
     * result is null when the engine sent an empty or unparseable manifest.
     */
    class InstallOutcome(
        val success: Boolean, val cancelled: Boolean,
        val error: String, val result: JSONObject?,
    )

    /**
     * Run one install to completion on the calling (worker) thread, delivering the
     * native callbacks to [events]. While waiting, the worker polls [cancelled]; once
     * it flips, the engine is asked to cancel once and then waited out.
     */
    fun install(
        request: JSONObject,
        events: InstallListener,
        cancelled: AtomicBoolean,
    ): InstallOutcome {
        if (!ready()) return InstallOutcome(
            false, false, ENGINE_MISSING, null)
        val latch = CountDownLatch(1)
        var result: InstallOutcome? = null
        /**
         * Every callback except onComplete goes straight to events; onComplete is kept here to
         * release the waiting worker, so events never receives it.
         */
        val listener = object : InstallListener by events {
            override fun onComplete(
                success: Boolean, cancelledFlag: Boolean, error: String, manifestJson: String,
            ) {
                val m = if (manifestJson.isEmpty()) null
                        else try { JSONObject(manifestJson) } catch (t: Throwable) { null }
                result = InstallOutcome(success, cancelledFlag, error, m)
                latch.countDown()
            }
        }
        val handle = try {
            StoresNative.engine?.install("amazon", request.toString(), listener) ?: nativeInstall(request.toString(), listener)
        } catch (t: Throwable) {
            return InstallOutcome(
                false, false,
                "The Amazon install could not start: ${t.javaClass.simpleName}", null)
        }
        /**
         * A zero handle means no install is running; if onComplete already fired during
         * nativeInstall, that outcome is returned instead of the generic one.
         */
        if (handle == 0L) return result
            ?: InstallOutcome(false, false, "The Amazon install could not start", null)
        var cancelSent = false
        try {
            while (true) {
                val done = try {
                    // Interruption becomes a cancel request, and the wait then continues until the
                    // engine reports completion.
                    latch.await(CANCEL_POLL_MS, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    cancelled.set(true); false
                }
                if (done) break
                // The engine is asked to cancel at most once.
                if (!cancelSent && cancelled.get()) {
                    StoresNative.engine?.cancel("amazon", handle) ?: nativeCancel(handle)
                    cancelSent = true
                }
            }
        } finally {
            // Runs whether the wait ends normally or throws, so the native handle is always
            // released.
            if (StoresNative.engine == null) nativeRelease(handle)
        }
        return result ?: InstallOutcome(false, false, "The Amazon install ended without a result", null)
    }

    /**
     * A flipped cancel flag reaches the engine within about 250 ms.
     */
    private const val CANCEL_POLL_MS = 250L

    @JvmStatic private external fun nativeConfigure(appVersion: String)
    @JvmStatic private external fun nativeCall(op: String, request: String): String?
    @JvmStatic private external fun nativeFetch(op: String, request: String): ByteArray?
    @JvmStatic private external fun nativeInspect(manifest: ByteArray, request: String): String?
    @JvmStatic private external fun nativeInstall(request: String, listener: InstallListener): Long
    @JvmStatic private external fun nativeCancel(handle: Long)
    @JvmStatic private external fun nativeRelease(handle: Long)
}

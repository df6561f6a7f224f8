package com.taldevik.launcher.stores.ubisoft

import android.util.Log
import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.amazon.AmazonNative
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * JNI boundary over the shared stores engine. It offers a JSON envelope-in/envelope-out
 * [call] and the streamed start/cancel/release trio behind [install]. A missing library
 * is reported as a typed failure rather than a crash.
 *
 * @see com.taldevik.launcher.stores.amazon.AmazonNative — whose listener and outcome types this reuses
 */
object UbisoftNative {

    const val ENGINE_MISSING = "Ubisoft: the store engine is not available"

    private const val TAG = "UbisoftNative"

    // ── The library ─────────────────────────────────────────────────────────

    fun ready(): Boolean = StoresNative.ensureLoaded()

    // ── The single stable envelope call ─────────────────────────────────────

    /**
     * Sends [request] to the engine operation [op] and parses the reply. Returns `null`
     * when the engine is unavailable, the native call throws, or the reply is not valid
     * JSON.
     */
    fun call(op: String, request: JSONObject): JSONObject? {
        if (!ready()) return null
        // Only the exception class name is logged, never the request.
        val raw = runCatching { StoresNative.engine?.call("ubisoft", op, request.toString()) ?: nativeCall(op, request.toString()) }
            .onFailure { Log.w(TAG, "$op: ${it.javaClass.simpleName}") }
            .getOrNull() ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    // ── Streamed install ────────────────────────────────────────────────────

    /**
     * Starts an install and blocks until the engine reports completion. A missing engine
     * or a refused start resolves to a failed outcome. The wait polls every 250 ms so that
     * a raised [cancelled] flag triggers exactly one native cancel.
     *
     * @param request the install request handed to the engine as JSON
     * @param events receives the engine's progress callbacks
     * @param cancelled cancellation flag; also raised when the waiting thread is interrupted
     */
    fun install(
        request: JSONObject,
        events: AmazonNative.InstallListener,
        cancelled: AtomicBoolean,
    ): AmazonNative.InstallOutcome {
        if (!ready()) {
            return AmazonNative.InstallOutcome(false, false, ENGINE_MISSING, null)
        }
        val latch = CountDownLatch(1)
        // A one-element array carries the outcome out of the callback; writing it before countDown
        // and reading it after await makes the write visible here.
        val outcomes = arrayOfNulls<AmazonNative.InstallOutcome>(1)
        // Every callback except onComplete goes straight to events.
        val bound = object : AmazonNative.InstallListener by events {
            override fun onComplete(success: Boolean, cancelled: Boolean, error: String, result: String) {
                // An empty or unparseable result becomes a null payload rather than a failure.
                outcomes[0] = AmazonNative.InstallOutcome(success, cancelled, error, result.ifEmpty { null }?.let {
                    runCatching { JSONObject(it) }.getOrNull()
                })
                latch.countDown()
            }
        }
        val handle = runCatching { StoresNative.engine?.install("ubisoft", request.toString(), bound) ?: nativeInstall(request.toString(), bound) }
            .getOrElse {
                return AmazonNative.InstallOutcome(
                    false,
                    false,
                    "The Ubisoft install could not start: ${it.javaClass.simpleName}",
                    null,
                )
            }
        // Zero means the engine refused the start, and it may already have reported a reason
        // through onComplete before returning, so that outcome wins over the generic one.
        if (handle == 0L) {
            return outcomes[0]
                ?: AmazonNative.InstallOutcome(false, false, "The Ubisoft install could not start", null)
        }
        try {
            var cancelRequested = false
            while (true) {
                val done = try {
                    latch.await(250, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    // An interrupt becomes a cancel request, but the loop keeps waiting so the
                    // engine still reports its final outcome before release.
                    cancelled.set(true)
                    false
                }
                if (done) break
                // cancelRequested ensures nativeCancel runs at most once, however many polls see
                // the flag raised.
                if (!cancelRequested && cancelled.get()) {
                    StoresNative.engine?.cancel("ubisoft", handle) ?: nativeCancel(handle)
                    cancelRequested = true
                }
            }
        } finally {
            // Release runs on every path after a non-zero handle, including when nativeCancel
            // throws.
            if (StoresNative.engine == null) nativeRelease(handle)
        }
        return outcomes[0]
            ?: AmazonNative.InstallOutcome(false, false, "The Ubisoft install ended without a result", null)
    }

    @JvmStatic
    private external fun nativeCall(op: String, request: String): String

    @JvmStatic
    private external fun nativeInstall(request: String, listener: AmazonNative.InstallListener): Long

    @JvmStatic
    private external fun nativeCancel(handle: Long)

    @JvmStatic
    private external fun nativeRelease(handle: Long)
}

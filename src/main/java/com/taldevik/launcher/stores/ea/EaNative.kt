package com.taldevik.launcher.stores.ea

import android.util.Log
import com.taldevik.launcher.stores.StoresNative
import com.taldevik.launcher.stores.amazon.AmazonNative
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * The Android binding to the EA engine in the stores native library: one-shot operations, the install, and its cancellation. Requests
 * and results cross as JSON text, and install events are reported through an [AmazonNative.InstallListener].
 */
internal object EaNative {
  private const val TAG = "EaNative"

  /** Why the engine could not run, for a result the caller could not obtain. */
  const val ENGINE_MISSING = "EA: the store engine is not available"

  fun ready(): Boolean = StoresNative.ensureLoaded()

  /** One engine operation, the request a JSON object and the engine's result parsed back into one (null when the engine could not run or its answer was not JSON). */
  fun call(op: String, request: JSONObject): JSONObject? {
    if (!ready()) return null
    val result = runCatching { StoresNative.engine?.call("ea", op, request.toString()) ?: nativeCall(op, request.toString()) }.onFailure { Log.w(TAG, "$op: ${it.javaClass.simpleName}") }.getOrNull() ?: return null
    return runCatching { JSONObject(result) }.getOrNull()
  }

  /**
   * Runs the engine's install for the request, events flowing to [events] as they happen, blocking the caller until the engine reports
   * completion. The handle is cancelled once [cancelled] is raised and released after the wait ends.
   */
  fun install(request: JSONObject, events: AmazonNative.InstallListener, cancelled: AtomicBoolean): AmazonNative.InstallOutcome {
    if (!ready()) return AmazonNative.InstallOutcome(false, false, ENGINE_MISSING, null)
    val done = CountDownLatch(1)
    val holder = arrayOfNulls<AmazonNative.InstallOutcome>(1)
    val bridge = object : AmazonNative.InstallListener by events {
      override fun onComplete(success: Boolean, cancelled: Boolean, error: String, result: String) {
        holder[0] = AmazonNative.InstallOutcome(success, cancelled, error, result.takeIf { it.isNotEmpty() }?.let { runCatching { JSONObject(it) }.getOrNull() })
        done.countDown()
      }
    }
    val handle = runCatching { StoresNative.engine?.install("ea", request.toString(), bridge) ?: nativeInstall(request.toString(), bridge) }.getOrElse {
      return AmazonNative.InstallOutcome(false, false, "The EA install could not start: ${it.javaClass.simpleName}", null)
    }
    if (handle == 0L) return holder[0] ?: AmazonNative.InstallOutcome(false, false, "The EA install could not start", null)
    try {
      // await() throws when the caller thread is interrupted; that counts as a cancel and the wait goes on.
      var signalled = false
      while (true) {
        val finished = try { done.await(250, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { cancelled.set(true); false }
        if (finished) break
        if (!signalled && cancelled.get()) { StoresNative.engine?.cancel("ea", handle) ?: nativeCancel(handle); signalled = true }
      }
    } finally { if (StoresNative.engine == null) nativeRelease(handle) }
    return holder[0] ?: AmazonNative.InstallOutcome(false, false, "The EA install ended without a result", null)
  }

  @JvmStatic private external fun nativeCall(op: String, request: String): String?
  @JvmStatic private external fun nativeInstall(request: String, listener: AmazonNative.InstallListener): Long
  @JvmStatic private external fun nativeCancel(handle: Long)
  @JvmStatic private external fun nativeRelease(handle: Long)
}

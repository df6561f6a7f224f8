package com.taldevik.launcher.stores

import android.util.Log

/**
 * Loads the stores native library (the store engines behind SteamNative, EpicNative, AmazonNative,
 * UbisoftNative and EaNative) once. Where it can't be loaded, [ensureLoaded] answers false and
 * each engine reports itself as not available. An [engine] set in place of the library takes its
 * calls.
 */
object StoresNative {
    private const val LIBRARY = "stores"

    @Volatile private var state: Boolean? = null

    /** The engine calls of one store engine, by its name ("amazon"); in place of the library's own. */
    interface Engine {
        fun call(engine: String, op: String, request: String): String?
        fun fetch(engine: String, op: String, request: String): ByteArray?
        fun install(engine: String, request: String, listener: Any): Long
        fun cancel(engine: String, handle: Long)
        fun send(engine: String, op: String, request: String, body: ByteArray): String? = null
    }

    /** The engine that takes the calls instead of the native library; null (the default) for the library. */
    @Volatile var engine: Engine? = null

    @Synchronized
    fun ensureLoaded(): Boolean {
        if (engine != null) return true
        state?.let { return it }
        val ok = try {
            System.loadLibrary(LIBRARY)
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.w("StoresNative", "the store engine library is not available: ${e.message}")
            false
        } catch (e: SecurityException) {
            false
        }
        state = ok
        return ok
    }
}

package com.taldevik.launcher.stores

import android.util.Log

/**
 * Loads the stores native library (the store engines behind SteamNative, EpicNative, AmazonNative,
 * UbisoftNative and EaNative) once. Where it can't be loaded, [ensureLoaded] answers false and
 * each engine reports itself as not available.
 */
object StoresNative {
    private const val LIBRARY = "stores"

    @Volatile private var state: Boolean? = null

    @Synchronized
    fun ensureLoaded(): Boolean {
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

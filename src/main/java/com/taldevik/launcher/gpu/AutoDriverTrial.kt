package com.taldevik.launcher.gpu

import android.content.Context
import android.util.Log

/**
 * Trials of an automatically picked display driver: each compositor start with it is recorded,
 * so a driver that keeps failing before the first frame can be told apart from one that works.
 */
object AutoDriverTrial {
    private const val TAG = "AutoDriverTrial"
    private const val PREFS = "driver-trial"

    /** The compositor is starting with the display driver [driver] ("" for the automatic pick). */
    fun displayStarting(context: Context, driver: String) {
        val id = driver.ifEmpty { TurnipDriver(context).effectiveId() }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val starts = prefs.getInt("starts:$id", 0) + 1
        prefs.edit().putInt("starts:$id", starts).putString("last", id).putLong("lastAt", System.currentTimeMillis()).apply()
        Log.i(TAG, "display driver $id, start $starts")
    }
}

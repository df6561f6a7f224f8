/*
 * Persists accelerometer calibration per device descriptor as a comma-joined string in the
 * controller preferences, keyed by the prefix plus the descriptor.
 */
package com.taldevik.launcher.input

import android.content.Context

object JoyConCalibrations {
    private const val KEY = "joyConAccel."

    fun load(context: Context, descriptor: String?): FloatArray? {
        if (descriptor.isNullOrEmpty()) return null
        val text = ControllerPrefs.prefs(context).getString(KEY + descriptor, null)
            ?: return null
        // Unparsable parts are dropped, and anything that doesn't yield exactly four floats loads
        // as null.
        return text.split(',').mapNotNull { it.toFloatOrNull() }
            .toFloatArray().takeIf { it.size == 4 }
    }

    fun save(context: Context, descriptor: String?, values: FloatArray?) {
        // A missing descriptor or null values writes nothing.
        if (descriptor.isNullOrEmpty() || values == null) return
        ControllerPrefs.prefs(context).edit()
            .putString(KEY + descriptor, values.joinToString(",")).apply()
    }
}

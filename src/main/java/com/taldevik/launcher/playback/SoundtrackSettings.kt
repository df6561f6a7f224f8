/*
 * Keeps the app's audio preferences as Compose snapshot state that UI can observe, mirrored to a
 * private SharedPreferences file. load fills that state from storage once per process, clamping
 * speed and pitch to the rate range and bass to 0..1000. Each setter updates the state first, then
 * queues a write of its keys with apply. The resume point is not held as state and is read and
 * written only through resume and saveResume.
 */
package com.taldevik.launcher.playback

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-wide audio preferences (speed, pitch, EQ, resume position) as observable state
 * plus SharedPreferences persistence.
 */
object SoundtrackSettings {
    const val MIN_RATE = 0.5f
    const val MAX_RATE = 2.0f

    var speed by mutableFloatStateOf(1.0f); private set
    var pitch by mutableFloatStateOf(1.0f); private set
    var skipSilence by mutableStateOf(false); private set
    var eqOn by mutableStateOf(false); private set

    /** Per-band equalizer levels, persisted as a comma-separated list. */
    var bands by mutableStateOf<List<Int>>(emptyList()); private set
    var bass by mutableIntStateOf(0); private set

    private var loaded = false

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("soundtrack_settings", Context.MODE_PRIVATE)

    @Synchronized
    fun load(context: Context) {
        if (loaded) return
        loaded = true
        val p = prefs(context)
        speed = p.getFloat("speed", 1f).coerceIn(MIN_RATE, MAX_RATE)
        pitch = p.getFloat("pitch", 1f).coerceIn(MIN_RATE, MAX_RATE)
        skipSilence = p.getBoolean("skipSilence", false)
        eqOn = p.getBoolean("eqOn", false)
        // Unparseable entries are dropped, so "3, x,-2" gives [3, -2], and a missing key gives an
        // empty list.
        bands = (p.getString("bands", "") ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }
        bass = p.getInt("bass", 0).coerceIn(0, 1000)
    }

    fun setSpeed(context: Context, v: Float) {
        speed = v.coerceIn(MIN_RATE, MAX_RATE)
        prefs(context).edit().putFloat("speed", speed).apply()
    }

    fun setPitch(context: Context, v: Float) {
        pitch = v.coerceIn(MIN_RATE, MAX_RATE)
        prefs(context).edit().putFloat("pitch", pitch).apply()
    }

    fun setSkipSilence(context: Context, on: Boolean) {
        skipSilence = on
        prefs(context).edit().putBoolean("skipSilence", on).apply()
    }

    fun setEqualizer(context: Context, on: Boolean, levels: List<Int>, bassStrength: Int) {
        eqOn = on
        // Band levels are stored as given, with no clamping, unlike bass.
        bands = levels
        bass = bassStrength.coerceIn(0, 1000)
        prefs(context).edit()
            .putBoolean("eqOn", on)
            .putString("bands", levels.joinToString(","))
            .putInt("bass", bass)
            .apply()
    }

    class Resume(val root: String, val id: String, val positionMs: Long)

    fun resume(context: Context): Resume? {
        val p = prefs(context)
        /**
         * Both root and id must be stored or no resume point is returned; a missing position reads
         * as 0.
         */
        val root = p.getString("resumeRoot", null) ?: return null
        val id = p.getString("resumeId", null) ?: return null
        return Resume(root, id, p.getLong("resumePosition", 0L))
    }

    /**
     * A negative position is stored as 0.
     */
    fun saveResume(context: Context, root: String, id: String, positionMs: Long) {
        prefs(context).edit()
            .putString("resumeRoot", root)
            .putString("resumeId", id)
            .putLong("resumePosition", positionMs.coerceAtLeast(0L))
            .apply()
    }
}

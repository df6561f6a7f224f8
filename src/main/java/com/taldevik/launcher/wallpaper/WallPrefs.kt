/*
 * Stores the wallpaper's frame-rate and drift-speed settings in a private SharedPreferences file;
 * the engine reads them on every frame, so setter writes take effect without restarting it.
 */
package com.taldevik.launcher.wallpaper

import android.content.Context
import android.content.SharedPreferences

object WallPrefs {
    /** FPS value meaning: follow the display's refresh rate. */
    const val MATCH_SCREEN = 0

    val FPS_CHOICES = listOf(15, 30, 60, MATCH_SCREEN)
    val SPEED_CHOICES = listOf(0.5f, 1f, 2f)

    private const val FILE = "wall_wallpaper"
    private const val KEY_FPS = "fps"
    private const val KEY_SPEED = "speed"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun fps(context: Context): Int =
        prefs(context).getInt(KEY_FPS, 30).let {
            // Clamped on read, not write: 0 stays MATCH_SCREEN, 200 reads as 120, 2 as 5; default
            // 30.
            if (it == MATCH_SCREEN) it else it.coerceIn(5, 120)
        }

    /**
     * Clamped to 0.1..4 on read; default 1.
     */
    fun speed(context: Context): Float =
        prefs(context).getFloat(KEY_SPEED, 1f).coerceIn(0.1f, 4f)

    /**
     * apply() commits the edit asynchronously.
     */
    fun setFps(context: Context, value: Int) = prefs(context).edit().putInt(KEY_FPS, value).apply()

    fun setSpeed(context: Context, value: Float) = prefs(context).edit().putFloat(KEY_SPEED, value).apply()
}

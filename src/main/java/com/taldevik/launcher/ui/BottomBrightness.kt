package com.taldevik.launcher.ui

import android.content.Context
import android.provider.Settings
import com.taldevik.launcher.session.SessionPrefs

/** The bottom bar's brightness state: the persisted bottom level, falling back
 *  to the device's own screen brightness. */
object BottomBrightness {
    /** Lowest brightness level the bottom bar offers, in percent. */
    const val MIN = 5
    /** Brightness adjustment step for the bottom bar, in percent. */
    const val STEP = 5

    /** The stored bottom brightness as a 0–1 float, or null when no level is stored. */
    fun level(context: Context): Float? = SessionPrefs.bottomBrightness(context)
        ?.let { clamp(it) / 100f }

    /** Clamps [percent] to the bar's adjustable range (5–100). */
    fun clamp(percent: Int): Int = percent.coerceIn(MIN, 100)

    /** The brightness the bar's slider starts at: the stored level, else the device's
     *  current screen brightness as percent, else 60. */
    fun initial(context: Context): Int = clamp(
        SessionPrefs.bottomBrightness(context) ?: runCatching {
            // SCREEN_BRIGHTNESS is 0–255, so 128 gives 128*100/255 = 50 with integer division. A
            // missing setting throws, and runCatching then falls back to 60.
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS) * 100 / 255
        }.getOrDefault(60),
    )

    /** The lower of [dim] and the current brightness (the bottom level, else the
     *  device's manual brightness); [dim] when neither is known. */
    fun dimmed(context: Context, dim: Float): Float =
        minOf(dim, level(context) ?: system(context) ?: dim)

    /** The user's current screen brightness as a 0–1 float, or null when they run
     *  adaptive brightness or the setting can't be read. */
    private fun system(context: Context): Float? = runCatching {
        val resolver = context.contentResolver
        // Any mode other than manual yields null, so dimmed() keeps [dim] rather than using a raw
        // value.
        if (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE) !=
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        ) {
            return@runCatching null // auto mode
        }
        // Maps 0–255 to 0–1, for example 51 to 0.2. Unlike level(), this value is not clamped to
        // MIN.
        Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS) / 255f
    }.getOrNull()
}

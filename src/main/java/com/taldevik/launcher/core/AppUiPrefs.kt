package com.taldevik.launcher.core

import android.content.Context
import android.content.pm.ActivityInfo
import com.taldevik.launcher.R

/** App-wide UI preferences (orientation and scale), stored in the "app-ui" preferences. */
object AppUiPrefs {
    /**
     * Must be one of scales, because normalizeScale returns it for anything unlisted.
     */
    const val DEFAULT_SCALE = 100

    /** The UI scale options offered in Settings, as percentages; 100% is the baseline. */
    val scales = listOf(75, 85, 100, 115, 125, 150)

    // Orientation values paired with the string resource that labels them.
    val orientationOptions = listOf(
        ActivityInfo.SCREEN_ORIENTATION_USER to R.string.setup_launcher_orientation_auto,
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT to R.string.setup_orientation_portrait,
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE to R.string.setup_orientation_auto,
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE to R.string.setup_orientation_landscape,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE to R.string.setup_orientation_reverse,
    )

    fun orientation(context: Context): Int {
        val saved = context.getSharedPreferences("app-ui", Context.MODE_PRIVATE)
            .getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_USER)
        // A saved value that is no longer offered falls back to SCREEN_ORIENTATION_USER.
        return if (orientationOptions.any { it.first == saved }) saved else ActivityInfo.SCREEN_ORIENTATION_USER
    }

    fun setOrientation(context: Context, value: Int) {
        // An unlisted value throws IllegalArgumentException here, whereas setScale silently stores
        // 100 instead.
        require(orientationOptions.any { it.first == value })
        context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).edit().putInt("orientation", value).apply()
    }

    /** The saved UI scale percentage, normalized to one of [scales]. */
    fun scale(context: Context): Int =
        normalizeScale(context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).getInt("scale", DEFAULT_SCALE))

    /**
     * For example, a percent of 90 is not in scales, so it is stored as 100.
     */
    fun setScale(context: Context, percent: Int) {
        context.getSharedPreferences("app-ui", Context.MODE_PRIVATE)
            .edit()
            .putInt("scale", normalizeScale(percent))
            .apply()
    }

    // Unknown or out-of-range values fall back to the 100 % baseline.
    internal fun normalizeScale(percent: Int): Int = if (percent in scales) percent else DEFAULT_SCALE

    /** The pages the launcher may open on, with their labels; "steam" is the default. */
    val homePageOptions = listOf(
        "steam" to R.string.rail_steam,
        "games" to R.string.rail_games,
        "desktop" to R.string.rail_desktop,
        "stores" to R.string.rail_stores,
        "soundtracks" to R.string.rail_soundtracks,
    )

    /** The page the launcher opens on; a page that is no longer offered gives "steam". */
    fun homePage(context: Context): String {
        val saved = context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).getString("homePage", "steam")
        return if (homePageOptions.any { it.first == saved }) saved!! else "steam"
    }

    fun setHomePage(context: Context, page: String) {
        require(homePageOptions.any { it.first == page })
        context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).edit().putString("homePage", page).apply()
    }

    /** Whether the home activity is kept out of the recent apps. */
    fun hideHomeFromRecents(context: Context): Boolean =
        context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).getBoolean("hideHomeFromRecents", false)

    fun setHideHomeFromRecents(context: Context, hide: Boolean) {
        context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).edit().putBoolean("hideHomeFromRecents", hide).apply()
    }

    /** Whether swiping sideways moves between pages. */
    fun pageSwipe(context: Context): Boolean =
        context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).getBoolean("pageSwipe", true)

    fun setPageSwipe(context: Context, on: Boolean) {
        context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).edit().putBoolean("pageSwipe", on).apply()
    }
}

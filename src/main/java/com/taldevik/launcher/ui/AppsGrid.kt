package com.taldevik.launcher.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The drawer's grid presentation. All of it is observable state, saved to
 * preferences whenever it is changed.
 */
object AppsGrid {
    /** Dp icon sizes that are accepted when loading. */
    private val ICON_SIZES = listOf(44, 52, 64)
    /**
     * Must stay in ICON_SIZES, or a saved value loads as MEDIUM.
     */
    const val SMALL = 44
    const val MEDIUM = 52 // the drawer default
    const val LARGE = 64

    /** Tight presses apps together; roomy spreads them out. */
    private val SPACINGS = listOf(-12, 0, 16)
    const val TIGHT = -12
    const val NORMAL = 0 // the drawer default
    const val ROOMY = 16

    /** Show the label under each icon at all. */
    var labels by mutableStateOf(true)
        private set

    var iconDp by mutableStateOf(MEDIUM)
        private set

    var spacing by mutableStateOf(NORMAL)
        private set

    /**
     * AppsView uses the same file, so key names must not clash.
     */
    private fun prefs(context: Context) = context.getSharedPreferences("home_launcher", Context.MODE_PRIVATE)

    /**
     * Each call rereads the file and overwrites the current state.
     */
    fun load(context: Context) {
        val p = prefs(context)
        labels = p.getBoolean("grid_labels", true)
        // A stored size outside ICON_SIZES loads as MEDIUM; for example, a saved 48 becomes 52.
        iconDp = p.getInt("grid_icon", MEDIUM).takeIf { it in ICON_SIZES } ?: MEDIUM
        // Likewise, a stored spacing outside SPACINGS, such as 8, loads as NORMAL (0).
        spacing = p.getInt("grid_spacing", NORMAL).takeIf { it in SPACINGS } ?: NORMAL
    }

    fun setLabels(
        context: Context,
        value: Boolean,
    ) {
        labels = value
        prefs(context).edit().putBoolean("grid_labels", value).apply()
    }

    fun setIconDp(
        context: Context,
        value: Int,
    ) {
        // The state changes first; apply() writes in the background, so the UI updates before the
        // save finishes.
        iconDp = value
        prefs(context).edit().putInt("grid_icon", value).apply()
    }

    fun setSpacing(
        context: Context,
        value: Int,
    ) {
        spacing = value
        prefs(context).edit().putInt("grid_spacing", value).apply()
    }
}

/*
 * Decides per screen orientation whether system bars are hidden, and restores a mode from its
 * stored name; each entry carries a string resource for its label.
 */
package com.taldevik.launcher.session

import android.content.res.Configuration
import com.taldevik.launcher.R

/** Controls system-bar visibility.
 *
 * `LANDSCAPE_ONLY` hides the bars only in landscape orientation. */
enum class FullscreenMode(val label: Int) {
    ALWAYS(R.string.widgets_on),
    LANDSCAPE_ONLY(R.string.setup_fullscreen_landscape_only),
    OFF(R.string.widgets_off);

    fun hidesSystemBars(orientation: Int): Boolean = when (this) {
        ALWAYS -> true
        LANDSCAPE_ONLY -> orientation == Configuration.ORIENTATION_LANDSCAPE
        OFF -> false
    }

    companion object {
        /**
         * Exact, case-sensitive name match; null or unknown text returns null.
         */
        fun fromStored(value: String?): FullscreenMode? =
            entries.firstOrNull { it.name == value }
    }
}

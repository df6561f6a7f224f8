package com.taldevik.launcher.ui

import com.taldevik.launcher.R

/** The pages of Settings, each with a lookup [key] and a [title] string resource. */
enum class SettingsSection(val key: String, val title: Int) {
    OVERVIEW("overview", R.string.setup_tab_overview),
    PERFORMANCE("performance", R.string.setup_tab_performance),
    CONTROLLER("controller", R.string.setup_tab_controller),
    GLASSES("glasses", R.string.setup_tab_glasses),
    LAUNCHER("launcher", R.string.setup_tab_launcher),
    DEVELOPER("developer", R.string.setup_tab_diagnostics);

    companion object {
        /**
         * Linear search by key; an unknown key yields null, so callers must handle a missing
         * section.
         */
        fun of(key: String): SettingsSection? = entries.firstOrNull { it.key == key }
    }
}

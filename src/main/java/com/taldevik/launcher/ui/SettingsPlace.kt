package com.taldevik.launcher.ui

import androidx.annotation.StringRes
import com.taldevik.launcher.R

/**
 * Where a settings row lives, with the string resource naming that place.
 */
enum class SettingsPlace(@StringRes val title: Int) {
    /**
     * Each place's title is a string resource id, so adding a place needs a matching string.
     */
    SETTINGS(R.string.settings_place_settings),
    TAB(R.string.settings_place_tab),
    DRAWER(R.string.settings_place_drawer),
    SHEET(R.string.settings_place_sheet),

    /** Steam's Quick Access Menu. */
    STEAM_QAM(R.string.settings_place_steam_qam),
}

package com.taldevik.launcher.input

import android.content.Context
import androidx.annotation.StringRes
import com.taldevik.launcher.R

/** What the second (bottom) screen shows during a session. [id] is the stored form. */
enum class SecondScreenMode(val id: String, @StringRes val label: Int) {
    NONE("none", R.string.second_mode_none),
    MENU("menu", R.string.second_mode_menu),
    KEYBOARD_TRACKPAD("keyboard", R.string.second_mode_keyboard_trackpad),
    TERMINAL("terminal", R.string.second_mode_terminal),
    DECK_CONTROLS("deck", R.string.second_mode_deck_controls),
    CUSTOM_CONTROLS("custom", R.string.second_mode_custom_controls),
    DASHBOARD("dashboard", R.string.second_mode_dashboard),
    GUIDES("guides", R.string.second_mode_guides),
    MIRROR("mirror", R.string.second_mode_mirror),
    STEAM_QAM("qam", R.string.second_mode_steam_qam),
    ART("art", R.string.second_mode_art),
    DESKTOP("desktop", R.string.second_mode_desktop);

    /** Modes that show an input surface of on-screen controls. */
    val controls: Boolean
        get() = this == KEYBOARD_TRACKPAD || this == DECK_CONTROLS || this == CUSTOM_CONTROLS

    /** Modes drawn by the session panel (guides, mirror, Steam menu, art). */
    val sessionPanel: Boolean
        get() = this == GUIDES || this == MIRROR || this == STEAM_QAM || this == ART

    /**
     * The input-library panel whose bindings the second screen uses in this mode: the chosen Deck
     * panel for the Deck controls, the trackpad preset for the keyboard and trackpad, null (the
     * active secondary bindings) otherwise.
     */
    fun panel(context: Context): String? = when (this) {
        DECK_CONTROLS -> DeckPanel.from(
            context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("deckPanel", null),
        ).bindings
        KEYBOARD_TRACKPAD -> "preset.trackpad"
        else -> null
    }

    companion object {
        fun fromId(id: String?): SecondScreenMode? = entries.firstOrNull { it.id == id }

        /**
         * The mode a second screen opens with for the [saved] id, replaced when it can't show now:
         * the Deck controls without a Deck pad and the desktop without a desktop fall back to the
         * keyboard and trackpad, the dashboard without pages and the Steam menu outside Steam to
         * the menu. No saved id opens the menu.
         */
        fun opening(
            saved: String?,
            deckPad: Boolean,
            hasPages: Boolean,
            desktopAvailable: Boolean,
            steam: Boolean,
        ): SecondScreenMode = when (val mode = fromId(saved) ?: MENU) {
            DECK_CONTROLS -> if (deckPad) mode else KEYBOARD_TRACKPAD
            DESKTOP -> if (desktopAvailable) mode else KEYBOARD_TRACKPAD
            DASHBOARD -> if (hasPages) mode else MENU
            STEAM_QAM -> if (steam) mode else MENU
            else -> mode
        }
    }
}

/*
 * Six actions; only MENU through QUICK_ACCESS have InputButtonIcons codes.
 */
package com.taldevik.launcher.input

/** Launcher-internal button commands. */
enum class InputCommand {
    MENU,
    KEYBOARD,
    STEAM,
    QUICK_ACCESS,
    GAME_ZOOM_IN,
    GAME_ZOOM_OUT,
}

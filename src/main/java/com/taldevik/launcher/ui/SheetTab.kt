/*
 * Compile-time string constants name each quick-sheet tab, so code that stores or compares a tab
 * key shares one exact spelling.
 */
package com.taldevik.launcher.ui

/**
 * Keys of the quick sheet's tabs.
 */
object SheetTab {
    const val CONTROLS = "controls"
    const val DISPLAY = "display"
    const val AUDIO = "audio"
    const val STEAM = "steam"
    const val FILES = "files"
    const val SESSION = "session"
    const val DECKY = "decky"
    const val LIBRARY = "library"
    const val BOOT_MOVIES = "boot-movies"
}

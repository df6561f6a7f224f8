package com.taldevik.launcher.ui

/** A tab of a game's details. */
enum class GameTab {
    /**
     * Reordering entries changes their ordinals; renaming changes name and valueOf lookups.
     */
    ABOUT, ACHIEVEMENTS, LAUNCH, SAVES, INSTALL
}

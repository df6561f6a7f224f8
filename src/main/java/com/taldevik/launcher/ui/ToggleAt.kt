package com.taldevik.launcher.ui

/** Where the library grid's "not installed" toggle row sits among the tiles. */
enum class ToggleAt { NONE, TOP, SPLIT, BOTTOM }

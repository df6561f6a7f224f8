package com.taldevik.launcher.ui

/** Steam home preview modes: off, or a wall with no, a few or many games. */
enum class SteamHomePreview { OFF, NONE, FEW, MANY }

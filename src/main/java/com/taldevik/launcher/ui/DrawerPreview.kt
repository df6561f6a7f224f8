package com.taldevik.launcher.ui

/** States the drawer can preview. */
enum class DrawerPreview { STEAM, DESKTOP, GAME }

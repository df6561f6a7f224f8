package com.taldevik.launcher.ui

/** Where a tab sits: in the bar, in the More menu, or hidden. */
enum class TabPlace { BAR, MORE, HIDDEN }

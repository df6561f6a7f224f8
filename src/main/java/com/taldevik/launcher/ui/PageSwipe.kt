package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shell-wide page-swipe state, kept in snapshot state so it can be observed from anywhere.
 */
object PageSwipe {
    /** Number of locks currently held on page swiping. */
    var locks by mutableIntStateOf(0)

    var direction by mutableIntStateOf(0)

    /**
     * Snapshot state, so composables reading this recompose when it changes.
     */
    var on by mutableStateOf(true)
}

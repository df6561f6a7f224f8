package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the bottom device settings bar is shown: the toolbar toggle's choice
 *  when one is set, otherwise shown only while no screen holds a request. */
object BottomChrome {
    /**
     * This is Compose state, so anything reading barShown recomposes when it changes.
     */
    private var requests by mutableIntStateOf(0)
    /** The toggle's choice; null when none is set. */
    private var chosen by mutableStateOf<Boolean?>(null)

    /** The one source of truth: the toggle's choice, else whether no request is held. */
    val barShown: Boolean get() = chosen ?: (requests == 0)

    /** Toolbar toggle: show/hide the bar, keeping that choice until reset. */
    fun show(shown: Boolean) { chosen = shown }

    /** Back to no choice: requests decide again. */
    fun reset() { chosen = null }

    /** Adds or drops one screen's request (never below zero) and clears the toggle's choice. */
    internal fun request(on: Boolean) {
        // The count never drops below zero: a release at 0 stays 0 instead of turning the count
        // negative and hiding the bar.
        requests = (requests + if (on) 1 else -1).coerceAtLeast(0)
        // Any request change overrides an earlier toolbar toggle choice.
        chosen = null
    }
}

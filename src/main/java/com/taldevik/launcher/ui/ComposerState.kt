package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The agent composer's shared state: whether its field has focus, whether the attachment tray is
 * out, and a pending request (from the Y button or the jump pill) for the field to take focus.
 */
class ComposerState {
    /** True while the draft field has input focus. */
    var focused by mutableStateOf(false)

    /** True while the attachment tray is shown. */
    var tray by mutableStateOf(false)

    /** Bumped by each [open]; the composer focuses its field when it changes. */
    var focusRequests by mutableIntStateOf(0)
        private set

    /** The requests already served by the field taking focus. */
    private var consumed by mutableIntStateOf(0)

    /** Asks the composer to focus its field (and so bring up the keyboard). */
    fun open() {
        focusRequests++
    }

    /** True while an [open] has not yet been met by the field taking focus. */
    fun hasUnconsumedFocusRequest(): Boolean = consumed != focusRequests

    /** The field took focus: every request so far is served. */
    fun consumeFocusRequest() {
        consumed = focusRequests
    }
}

package com.taldevik.launcher.ui

import android.view.KeyEvent.KEYCODE_BUTTON_L1
import android.view.KeyEvent.KEYCODE_BUTTON_R1
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * Steps the session drawer's pages with LB (back) and RB (forward). Both keys
 * are consumed on every edge; any other key is left alone.
 */
internal fun interface SessionDrawerKeyHandler {
    operator fun invoke(key: KeyEvent): Boolean
}

internal fun SessionDrawerKeyHandler(page: MutableState<SessionDrawerPage>) =
    SessionDrawerKeyHandler { key ->
        val keyCode = key.nativeKeyEvent.keyCode
        val buttonL1 = keyCode == KEYCODE_BUTTON_L1
        val buttonR1 = keyCode == KEYCODE_BUTTON_R1
        if (!buttonL1 && !buttonR1) {
            false
        } else {
            // Only a fresh key-down moves the page.
            if (key.type == KeyEventType.KeyDown && key.nativeKeyEvent.repeatCount == 0) {
                val pages = sessionDrawerPages()
                // Moves one tab from the current page's tab, +1 for RB and -1 for LB; what happens
                // at the ends is left to step.
                page.value = pages.strip().step(pages.tabFor(page.value), if (buttonR1) 1 else -1)
            }
            true
        }
    }

package com.taldevik.launcher.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * Rail key handler for the front end. A page-step key moves the rail selection to the
 * neighbouring navigation key on key down; page-step events are always consumed.
 */
internal class FrontEndRailKeyHandler(
    private val processSettingsPageVisible: Boolean,
    private val s: FrontEndState,
    private val railSelectionNow: State<String>,
    private val onRailSelect: (String) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val step = dualPageStep(event.nativeKeyEvent) ?: return false
        if (event.type == KeyEventType.KeyDown && !processSettingsPageVisible) {
            val keys = navigationKeys(s)
            // For keys [a, b, c] with c selected, step +1 looks up index 3 and gets null, so the
            // selection stays. An unknown selection gives index -1, so step +1 picks a.
            val next = keys.getOrNull(keys.indexOf(railSelectionNow.value) + step)
            if (next != null) {
                PageSwipe.direction = step
                onRailSelect(next)
            }
        }
        // Key-up events and ignored steps still return true, so page-step keys never pass through
        // this handler.
        return true
    }
}

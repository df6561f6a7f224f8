package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

/** Handles DPAD_DOWN on a chip: on a fresh key-down it focuses the selected tab's chip when the sheet is open, opens the sheet when [downOpens], or else focuses the lip. DPAD_DOWN is always consumed. */
internal class LiftHeroDownKeyHandler(
    private val scope: RowScope,
    private val downOpens: Boolean,
    private val open: MutableState<Boolean>,
    private val chipFocus: List<FocusRequester>,
    private val tab: MutableState<Int>,
    private val lipFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handle(event.nativeKeyEvent)

    fun handle(e: android.view.KeyEvent): Boolean =
        (e.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN).also {
        // A held key acts only once. Key-up and repeats are still consumed without acting.
        if (it && e.action == android.view.KeyEvent.ACTION_DOWN && e.repeatCount == 0) {
            // Open is tested first, so downOpens matters only while the sheet is closed.
            when {
                // runCatching swallows any failure, such as an index outside chipFocus.
                open.value -> runCatching { chipFocus[tab.value].requestFocus() }
                downOpens -> open.value = true
                else -> runCatching { lipFocus.requestFocus() }
            }
        }
    }
}

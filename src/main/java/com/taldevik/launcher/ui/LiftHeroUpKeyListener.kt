/*
 * Converts Compose key events to the native Android event and closes the sheet through
 * liftHeroClose, using the shared open state, front focus and input mode.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.KeyEvent

/** Closes the sheet on DPAD_UP key-down and always consumes DPAD_UP. */
internal class LiftHeroUpKeyListener(
    private val open: MutableState<Boolean>,
    private val ff: FrontFocus,
    private val inputMode: InputModeManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = handle(event.nativeKeyEvent)

    /**
     * repeatCount is not checked, so held-key repeats call close again. Key-up returns true
     * without closing.
     */
    fun handle(e: android.view.KeyEvent): Boolean =
        (e.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP).also { if (it && e.action == android.view.KeyEvent.ACTION_DOWN) liftHeroClose(open, ff, inputMode) }
}

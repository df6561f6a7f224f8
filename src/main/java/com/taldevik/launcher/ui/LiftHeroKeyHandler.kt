/*
 * Closes the lift on D-pad up. liftHeroClose runs on key down only, but both the down and up
 * events of that key are reported as handled, and every other key returns false.
 */
package com.taldevik.launcher.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.KeyEvent

private class LiftHeroKeyHandler(
    private val open: MutableState<Boolean>,
    private val frontFocus: FrontFocus,
    private val inputMode: InputModeManager
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean = when {
        event.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_UP -> {
            if (event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN) liftHeroClose(
                open,
                frontFocus,
                inputMode
            )
            // Reporting the release as handled too keeps it from propagating further.
            true
        }

        else -> false
    }
}

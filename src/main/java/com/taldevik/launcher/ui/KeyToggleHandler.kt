package com.taldevik.launcher.ui

import androidx.compose.ui.input.key.KeyEvent

/**
 * Opens the composer when the controller's Y button is released while the field isn't focused.
 * Both press and release of that button are consumed.
 */
internal class KeyToggleHandler(private val composer: ComposerState) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Other keys, and Y while the field is focused, are passed on untouched so typing still
        // works.
        if (native.keyCode != android.view.KeyEvent.KEYCODE_BUTTON_Y || composer.focused) return false
        // Opens on release only, but the press is also consumed.
        if (native.action == android.view.KeyEvent.ACTION_UP) composer.open()
        return true
    }
}

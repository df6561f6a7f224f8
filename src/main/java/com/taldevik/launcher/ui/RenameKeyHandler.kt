package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

// Routes the B button to "leave name" while a tile title is being typed in.
private class RenameKeyHandler(
    private val leaveName: () -> Unit,
    private val renaming: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        val native = ev.nativeKeyEvent
        // Other keys, and B outside renaming, return false so they pass on.
        if (!renaming.value || native.keyCode != android.view.KeyEvent.KEYCODE_BUTTON_B) return false
        // Only the first Down acts; held-key repeats are swallowed without leaving again.
        if (native.action == android.view.KeyEvent.ACTION_DOWN && native.repeatCount == 0) leaveName()
        return true // consume every B event while renaming, the Up included
    }
}

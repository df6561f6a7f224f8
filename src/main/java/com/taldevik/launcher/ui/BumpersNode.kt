package com.taldevik.launcher.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyInputModifierNode
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalView

// Modifier node that steps to the previous or next page on bumper presses.
class BumpersNode(
    var onPrevious: () -> Unit,
    var onNext: () -> Unit,
) : Modifier.Node(),
    KeyInputModifierNode,
    CompositionLocalConsumerModifierNode {
    override fun onAttach() {
        // Registered only between attach and detach, so PageBumpers never holds a detached node.
        PageBumpers.attached.add(this)
    }

    override fun onDetach() {
        PageBumpers.attached.remove(this)
    }

    /**
     * The pre-key pass sees bumpers before focused children; PageBumpers' result decides
     * consumption.
     */
    override fun onPreKeyEvent(event: KeyEvent): Boolean = PageBumpers.handle(event.nativeKeyEvent, this)

    fun step(previous: Boolean) {
        // Drop text-field focus and close any open menus before stepping.
        releaseFocusedTextField(currentValueOf(LocalView))
        OpenMenus.leaveAll(false)
        // Exactly one page callback runs per step, after menus have closed.
        if (previous) onPrevious() else onNext()
        // Return to keyboard input mode if not already in it.
        val manager = currentValueOf(LocalInputModeManager)
        if (manager.inputMode != InputMode.Keyboard) manager.requestInputMode(InputMode.Keyboard)
    }

    /**
     * Nothing is consumed once children have had the event.
     */
    override fun onKeyEvent(event: KeyEvent): Boolean = false
}

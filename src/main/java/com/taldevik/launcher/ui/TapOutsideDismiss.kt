package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * On every touch-down, drops input focus; when the touch ends, hides the tray and closes the model
 * or usage panel that were open at its press.
 */
internal class TapOutsideDismiss(
    private val composer: ComposerState,
    private val focusManager: FocusManager,
    private val panel: MutableState<AgentPanel>,
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass with requireUnconsumed = false sees every down before children do,
            // even ones they consume. Nothing here consumes it, so children still receive the tap.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Only these two panels close on a tap. Others stay open.
            val open = panel.value.takeIf { it == AgentPanel.MODEL || it == AgentPanel.USAGE }
            val tray = composer.tray
            // force = true drops focus even if the focused node would keep it.
            if (composer.focused) focusManager.clearFocus(force = true)
            // The panel and tray stay until the touch ends (the Final pass, after children took the
            // tap), so a press on their items still lands; a panel a child changed meanwhile (the
            // chip) stays.
            if (open != null || tray) {
                while (awaitPointerEvent(PointerEventPass.Final).changes.any { it.pressed }) Unit
                if (panel.value == open) panel.value = AgentPanel.NONE
                if (tray) composer.tray = false
            }
        }
    }
}

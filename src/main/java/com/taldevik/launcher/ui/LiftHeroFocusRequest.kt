/*
 * Restores focus after a lift by taking and clearing any pending focus key, waiting longer when
 * one was set, then one frame, before focusing that item or the current tab's chip.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun liftHeroFocusRequest(
    chipFocus: List<FocusRequester>, focusOnLift: MutableState<String?>, ff: FrontFocus?,
    tab: MutableState<Int>,
) {
    val s = focusOnLift.value
    // Cleared before suspending, so the key is used once even if the wait is cancelled.
    focusOnLift.value = null
    delay(Motion.ms(if (s != null) 420 else 300))
    withFrameNanos {}
    // Prefer the requested item, falling back to the current tab's chip.
    runCatching {
        (if (s != null) ff?.items?.get(s) ?: chipFocus[tab.value] else chipFocus[tab.value]).requestFocus()
    }
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

// Stops the typing session still held in the first slot when the field leaves composition.
class TypingRequestDisposer(
    internal val typingRequest: Array<TypingRequest?>,
) : DisposableEffectResult {
    override fun dispose() {
        val request = typingRequest[0]
        // An empty slot means no session is active, so nothing is stopped.
        if (request != null) {
            DualScreenPanel.stopTyping(request)
        }
    }
}

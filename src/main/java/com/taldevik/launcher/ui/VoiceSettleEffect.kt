package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Settles the voice input when this effect leaves the composition.
 */
@Composable
internal fun VoiceSettleEffect(voice: AgentVoice) {
    // Keyed on voice, so a replaced instance is settled as well, not only on leaving.
    DisposableEffect(voice) {
        onDispose { voice.settle() }
    }
}

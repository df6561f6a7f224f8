package com.taldevik.launcher.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

// Shuts the speech engine down when the effect leaves the composition.
internal class SpeechShutdownDisposable(private val speech: TextToSpeech) : DisposableEffectResult {
    /**
     * After shutdown this TextToSpeech instance cannot speak again, so a new one is needed.
     */
    override fun dispose() = speech.shutdown()
}

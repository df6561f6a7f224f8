package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal hook for an ask step: drops the step if it is still the current one.
 */
private class AskStepDisposable(private val ask: StepAsk) : DisposableEffectResult {
    override fun dispose() {
        // Only drop this ask; a newer step that replaced it stays current.
        if (Steps.step === ask) Steps.drop()
    }
}

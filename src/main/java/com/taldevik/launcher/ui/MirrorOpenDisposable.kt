package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

// Marks the mirror options as closed when the panel leaves composition.
class MirrorOpenDisposable : DisposableEffectResult {
    override fun dispose() {
        // Sets the shared flag false without checking who opened it.
        MirrorOptions.open.value = false
    }
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

// Nothing to release when the pane leaves the composition.
private class InputSettingsPaneDisposable : DisposableEffectResult {
    /**
     * DisposableEffect needs a result object, so disposal does nothing here.
     */
    override fun dispose() = Unit
}

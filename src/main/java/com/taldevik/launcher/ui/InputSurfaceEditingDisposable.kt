package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

// Ends surface editing when the effect leaves the composition.
internal class InputSurfaceEditingDisposable(
    private val onSurfaceEditing: (Boolean) -> Unit
) : DisposableEffectResult {
    /**
     * Always reports false, so editing never stays switched on after disposal.
     */
    override fun dispose() {
        onSurfaceEditing(false)
    }
}

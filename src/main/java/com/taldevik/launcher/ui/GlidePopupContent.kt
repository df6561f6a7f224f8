package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

// Popup body hosted in a FocusGlideHost with its default modifier.
private class GlidePopupContent(private val content: @Composable () -> Unit) {
    /**
     * No modifier is stored here, so callers cannot style the host through this class.
     */
    @Composable
    operator fun invoke() {
        FocusGlideHost(content = content)
    }
}

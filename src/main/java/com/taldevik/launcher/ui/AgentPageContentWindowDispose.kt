package com.taldevik.launcher.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class AgentPageContentWindowDispose(
    private val visible: Boolean,
    private val previousMode: Int?,
    private val window: Window?,
) : DisposableEffectResult {

    /**
     * Nothing is restored if the page was hidden or no mode was saved.
     */
    override fun dispose() {
        // Restore the soft input mode saved when the page became visible.
        if (visible && previousMode != null) window?.setSoftInputMode(previousMode)
    }
}

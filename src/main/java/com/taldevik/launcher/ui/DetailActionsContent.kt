package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/**
 * Renders the [actions] for key `k`.
 */
internal class DetailActionsContent(
    private val actions: @Composable (String) -> Unit
) {
    @Composable
    operator fun invoke(k: String) {
        actions(k)
    }
}

package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

// Renders the wrapped composable content as is.
private class StoresPageContentLambda(
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        content()
    }
}

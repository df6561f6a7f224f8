/*
 * While the wrapped content composes, LocalContentColor reads as textContentColor, so material3
 * Text and Icon calls that set no color of their own use it.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

internal class PresentationAlertTextContent(
    private val textContentColor: Color,
    private val content: @Composable () -> Unit
) {
    @Composable
    operator fun invoke() {
        CompositionLocalProvider(
            LocalContentColor provides textContentColor, content
        )
    }
}

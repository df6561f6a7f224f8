/*
 * Shows two choice chips for the mouse drag movement mode and sends the selection back as a copied
 * config.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

internal class MouseDragModeContent(
    private val config: TouchGestureConfig,
    private val change: (TouchGestureConfig) -> Unit,
) {
    @Composable
    operator fun invoke(GestureSettingsCard: ColumnScope) {
        // Each option pairs a fixed string with a localized label, and the current
        // mouseDragMovementMode marks which chip is selected. Whatever the callback delivers
        // replaces only that field.
        GestureChoiceChips(
            config.mouseDragMovementMode,
            listOf(
                "direct" to stringResource(R.string.gesture_direct),
                "relative" to stringResource(R.string.gesture_relative),
            ),
        ) { change(config.copy(mouseDragMovementMode = it)) }
    }
}

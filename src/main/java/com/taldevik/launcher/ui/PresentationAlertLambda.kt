/*
 * Captures the twelve PresentationAlert arguments and replays them unchanged on invoke, passing
 * the modifier exactly as given with nothing appended.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

// Re-runs PresentationAlert with the captured arguments.
private class PresentationAlertLambda(
    private val confirmButton: @Composable () -> Unit,
    private val modifier: Modifier,
    private val dismissButton: (@Composable () -> Unit)?,
    private val icon: (@Composable () -> Unit)?,
    private val title: (@Composable () -> Unit)?,
    private val text: (@Composable () -> Unit)?,
    private val shape: Shape,
    private val containerColor: Color,
    private val iconContentColor: Color,
    private val titleContentColor: Color,
    private val textContentColor: Color,
    private val tonalElevation: Dp
) {
    @Composable
    operator fun invoke() {
        // The call is positional and the four Color arguments share one type, so reordering them
        // here would compile yet swap the container, icon, title and text colours.
        PresentationAlert(
            confirmButton, modifier, dismissButton, icon, title,
            text, shape, containerColor, iconContentColor, titleContentColor,
            textContentColor, tonalElevation
        )
    }
}

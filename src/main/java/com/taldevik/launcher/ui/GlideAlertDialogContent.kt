/*
 * Holds every argument of an alert dialog body so that one invoke call can render it later. On
 * invoke it calls TrackKeyWindow and then PresentationAlert, forwarding every value unchanged
 * except the modifier, which gets overlay appended.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

// Dialog body: registers the key window, then shows the alert with the overlay modifier applied.
internal class GlideAlertDialogContent(
    private val confirmButton: @Composable () -> Unit,
    private val modifier: Modifier,
    private val overlay: Modifier,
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
        // TrackKeyWindow is composed first, ahead of the alert content in the same composition.
        TrackKeyWindow()
        // then() keeps the caller's modifier elements first and overlay's last, so overlay acts
        // inside whatever the caller set.
        PresentationAlert(
            confirmButton, modifier.then(overlay), dismissButton, icon, title,
            text, shape, containerColor, iconContentColor, titleContentColor,
            textContentColor, tonalElevation
        )
    }
}

/*
 * Stores the full argument set of GlideAlertDialog, including onDismissRequest and
 * DialogProperties, so that calling invoke with no arguments composes the same dialog again with
 * nothing changed or defaulted.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.DialogProperties

// Re-runs GlideAlertDialog with the captured arguments.
internal class GlideAlertDialogLambda(
    private val onDismissRequest: () -> Unit,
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
    private val tonalElevation: Dp,
    private val properties: DialogProperties
) {
    @Composable
    operator fun invoke() {
        // All fourteen values are passed by position, so this order must match GlideAlertDialog's
        // parameters; swapping two same-typed ones, such as the Color slots, would still compile
        // but recolour the dialog.
        GlideAlertDialog(
            onDismissRequest, confirmButton, modifier, dismissButton, icon,
            title, text, shape, containerColor, iconContentColor,
            titleContentColor, textContentColor, tonalElevation, properties
        )
    }
}

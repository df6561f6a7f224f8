/*
 * Renders the widget picker with padH as horizontal padding whenever the animated visibility
 * content composes, and wires the picker's close callback to picking.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

/** Widget picker content; closing it clears the picking state. */
internal class WidgetPickerSheet(
    val padH: Dp,
    val picking: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        WidgetPicker(padH = padH, onClose = { picking.value = false })
    }
}

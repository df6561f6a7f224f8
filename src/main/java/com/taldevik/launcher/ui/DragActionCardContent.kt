/*
 * Composable that lets the user pick the drag action, exposed as a function value taking a
 * ColumnScope.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

private class DragActionCardContent(
    private val config: TouchGestureConfig,
    private val change: (TouchGestureConfig) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(GestureCard: ColumnScope) {
        // The options are always TouchGestureConfig.PAN_ACTIONS, and a pick is reported as a copy
        // of config with only dragAction replaced.
        GestureActionField("drag", R.string.gesture_drag, config.dragAction, TouchGestureConfig.PAN_ACTIONS) { change(config.copy(dragAction = it)) }
    }
}

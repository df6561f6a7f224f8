/*
 * Composable that edits the tap action, choosing from an action list passed in by the caller.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

private class TapActionCardContent(
    private val config: TouchGestureConfig,
    private val actions: List<String>,
    private val change: (TouchGestureConfig) -> Unit,
) {
    @Composable
    operator fun invoke(GestureCard: ColumnScope) {
        // Unlike the drag card, the choices come from the actions parameter; a pick replaces only
        // tapAction in a copy of config.
        GestureActionField("tap", R.string.gesture_tap, config.tapAction, actions) { change(config.copy(tapAction = it)) }
    }
}

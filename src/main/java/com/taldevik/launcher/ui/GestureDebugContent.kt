/*
 * Shows an on/off toggle for the gesture debug overlay, bound to one TouchGestureConfig flag.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

internal class GestureDebugContent(
    private val config: TouchGestureConfig,
    private val change: (TouchGestureConfig) -> Unit,
) {
    @Composable
    operator fun invoke(GestureSettingsCard: ColumnScope) {
        // The toggle shows the current showGestureDebugOverlay, and each flip calls change with a
        // copy in which only that flag differs.
        GestureToggle(
            R.string.gesture_debug,
            config.showGestureDebugOverlay,
        ) { change(config.copy(showGestureDebugOverlay = it)) }
    }
}

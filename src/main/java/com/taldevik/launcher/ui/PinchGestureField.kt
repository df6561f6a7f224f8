/*
 * Binds the pinch gesture action of a TouchGestureConfig to a GestureActionField that offers only
 * the fixed ZOOM_ACTIONS list.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

@Composable
internal fun PinchGestureField(
    config: TouchGestureConfig,
    change: (TouchGestureConfig) -> Unit,
) {
    // Each pick reaches change as a copy of config with only pinchAction replaced, so the caller
    // must store it.
    GestureActionField(
        id = "pinch",
        label = R.string.gesture_pinch,
        value = config.pinchAction,
        options = TouchGestureConfig.ZOOM_ACTIONS,
        onChange = { change(config.copy(pinchAction = it)) },
    )
}

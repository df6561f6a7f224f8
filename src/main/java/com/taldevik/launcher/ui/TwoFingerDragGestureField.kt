/*
 * Binds the two-finger drag action to a GestureActionField limited to the fixed PAN_ACTIONS list.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.R
import com.taldevik.launcher.input.TouchGestureConfig

@Composable
internal fun TwoFingerDragGestureField(
    config: TouchGestureConfig,
    change: (TouchGestureConfig) -> Unit,
) {
    // Only twoFingerDragAction differs in the copied config handed to change, and the other
    // settings carry over.
    GestureActionField(
        id = "two-drag",
        label = R.string.gesture_two_drag,
        value = config.twoFingerDragAction,
        options = TouchGestureConfig.PAN_ACTIONS,
        onChange = { change(config.copy(twoFingerDragAction = it)) },
    )
}
